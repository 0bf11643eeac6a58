package es.velrabex.verbo;

// clase que pone a sonar la musica cuando se ha pausado
public class ComandoMusicaResume extends Comando
{
	public ComandoMusicaResume()
	{
	}
   
	/**
	 * Resumes paused music, then always continues with the next command.
	 */
	@Override
	public void ejecutate(Celda celda)
	{
		Principal.repMusica.reanudar();
		Principal.siguienteComando(celda);
	}	
}

package es.velrabex.verbo;

// clase que pausa la musica cuando se esta reproduciendo
public class ComandoMusicaPause extends Comando
{
	public ComandoMusicaPause()
	{
	}
   
	/**
	 * Pauses the music, then always continues with the next command.
	 */
	@Override
	public void ejecutate(Celda celda)
	{
		Principal.repMusica.pause();
		Principal.siguienteComando(celda);
	}	
}

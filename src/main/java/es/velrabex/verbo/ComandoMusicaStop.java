package es.velrabex.verbo;

// clase que para y termina el proceso de reproduccion de la musica
public class ComandoMusicaStop extends Comando
{
	public ComandoMusicaStop()
	{
	}
   
	/**
	 * Stops music playback, then always continues with the next command.
	 */
	@Override
	public void ejecutate(Celda celda)
	{
		Principal.repMusica.stop();
		Principal.siguienteComando(celda);
	}	
}

package es.velrabex.verbo;

// clase que salta al tema siguiente cuando se esta reproduciendo uno
public class ComandoMusicaSiguiente extends Comando
{
	public ComandoMusicaSiguiente()
	{
	}
   
	/**
	 * Skips to the next track, then always continues the chain.
	 */
	@Override
	public void ejecutate(Celda celda)
	{
		Principal.repMusica.siguiente();
		Principal.siguienteComando(celda);
	}	
}

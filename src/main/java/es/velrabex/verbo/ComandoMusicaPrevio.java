package es.velrabex.verbo;

// clase que salta al tema previo cuando se esta reproduciendo uno
public class ComandoMusicaPrevio extends Comando
{
	public ComandoMusicaPrevio()
	{
	}
   
	/**
	 * Skips to the previous track, then always continues the chain.
	 */
	@Override
	public void ejecutate(Celda celda)
	{
		Principal.repMusica.previo();
		Principal.siguienteComando(celda);
	}	
}

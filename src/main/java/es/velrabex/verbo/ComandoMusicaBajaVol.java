package es.velrabex.verbo;

// clase que baja el volumen de la musica cuando se esta reproduciendo
public class ComandoMusicaBajaVol extends Comando
{
	public ComandoMusicaBajaVol()
	{
	}
   
	/**
	 * Lowers music volume, then always continues with the next command.
	 */
	@Override
	public void ejecutate(Celda celda)
	{
		Principal.repMusica.bajaVolumenMusica();
		Principal.siguienteComando(celda);
	}	
}

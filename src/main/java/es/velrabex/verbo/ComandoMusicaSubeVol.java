package es.velrabex.verbo;

// clase que sube el volumen de la musica cuando se esta reproduciendo
public class ComandoMusicaSubeVol extends Comando
{
	public ComandoMusicaSubeVol()
	{
	}
   
	/**
	 * Raises music volume, then always continues with the next command.
	 */
	@Override
	public void ejecutate(Celda celda)
	{
		Principal.repMusica.subeVolumenMusica();
		Principal.siguienteComando(celda);
	}	
}

/*
 * Starts, pauses or resumes the shared music player Principal.repMusica, either for a whole folder
 * or for one file. It picks the action from the pausar and reanudar flags and the player's current
 * state, and always hands on to the next command.
 */
package es.velrabex.verbo;

import java.io.File;

// clase que empieza a reproducir una carpeta entera o un solo tema
public class ComandoMusicaPlay extends Comando 
{
	private boolean  desdeCarpeta; // si es false se empezará por el fichero con el pathFicheroMusica
	private String pathFicheroMusica;
	private boolean pausar;
	private boolean reanudar;

	public ComandoMusicaPlay(boolean nDesdeCarpeta, String nPathFicheroMusica, boolean nPausar, boolean nReanudar)
	{
		desdeCarpeta = nDesdeCarpeta;
		pathFicheroMusica = nPathFicheroMusica;
		pausar = nPausar;
		reanudar = nReanudar;
	}

	@Override
	public void ejecutate(Celda celda)
	{
		// A second press on a playing folder, or on the file already playing, pauses it. Another
		// existing file replaces the current one, and a missing file resets the player.
		if(pausar && Principal.repMusica.getEstaSonando())
		{
			if(desdeCarpeta)
				Principal.repMusica.pause();
			else if(pathFicheroMusica.equals(Principal.repMusica.getPathFicheroActual()))
				Principal.repMusica.pause();
			else if(new File(pathFicheroMusica).exists())
				Principal.repMusica.play(pathFicheroMusica);
			else
				Principal.repMusica.resetea();
		}
		else if(reanudar && Principal.repMusica.getEstaPausado())
		{
			if(desdeCarpeta)
				Principal.repMusica.play();
			else
				Principal.repMusica.reanudar();
		}
		else if(desdeCarpeta)
			Principal.repMusica.play();
		else if(new File(pathFicheroMusica).exists())
			Principal.repMusica.play(pathFicheroMusica);
		else
			Principal.repMusica.resetea();
		Principal.siguienteComando(celda);
	}

}

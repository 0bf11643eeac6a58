package es.velrabex.verbo;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Plays the audio files found anywhere under one folder, in list order, through a single
 * MediaPlayer on the music stream. Every method assumes destroy() has not released the player.
 */
public class ReproductorMusica
{

	private String pathFicheroActual;
	private Context contexto;
	private boolean pausado;
	private OnRepMusCompletadaListener mOnRepComp;
	private MediaPlayer repMusica;
	/**
	 * Records the direction of the last iterator move, and after any move exactly one of the two
	 * flags is true. ListIterator's cursor sits between elements, so reversing direction would
	 * return the same file again unless one extra step is taken.
	 */
	private boolean ultimoPrevio;
	private boolean ultimoSiguiente;
	ArrayList<File> listaFicheros;
	ListIterator<File> iterador;

	public interface OnRepMusCompletadaListener
	{
		public void onRepMusCompletadaListener();
	}

	public ReproductorMusica(Context nContexto, String pathCarpeta, int volumen)
	{
		contexto = nContexto;
		pausado = false;
		ultimoPrevio = false;
		ultimoSiguiente = false;

		repMusica = new MediaPlayer();
		repMusica.setAudioStreamType(AudioManager.STREAM_MUSIC);

		setVolumenMusica(volumen);
		setCarpetaMusica(pathCarpeta);
	}

	/**
	 * Empties and refills the same list, then recreates the iterator, because an iterator over the
	 * old contents would throw ConcurrentModificationException. A missing path or a plain file
	 * leaves the list empty.
	 */
	public void setCarpetaMusica(String pathCarpeta)
	{
		if (listaFicheros == null)
		{
			listaFicheros = new ArrayList<File>();
		} else
		{
			listaFicheros.removeAll(listaFicheros);
		}

		File file = new File(pathCarpeta);
		if ((file.exists()) && (file.isDirectory()))
		{
			getFiles(file, listaFicheros);
		}

		iterador = listaFicheros.listIterator();
		// A new iterator has made no move yet
		ultimoPrevio = false;
		ultimoSiguiente = false;
	}

	/**
	 * Depth-first walk that adds audio files and descends into every subfolder. The order is
	 * whatever listFiles() gives, which is not fixed. listFiles() returns null for folders it
	 * cannot read, and those are skipped.
	 */
	public void getFiles(File root, ArrayList<File> archivosMusica)
	{

		File[] files = root.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (!file.isDirectory())
				{
					if (esArchivoAudio(file.getAbsolutePath()))
					{
						archivosMusica.add(file);
					}

				} else
				{
					getFiles(file, archivosMusica);
				}
			}
		}

	}

	/**
	 * Decides by extension alone, through MimeTypeMap: "/m/song.mp3" gives "mp3", then
	 * "audio/mpeg", then type "audio". A path without a dot gives an empty extension and false.
	 */
	public boolean esArchivoAudio(String url)
	{
		String ext = null;
		// The dot is searched in the whole path, so a dot that appears only in a folder name
		// yields an extension containing '/', which maps to no MIME type.
		int i = url.lastIndexOf('.');

		if (i > 0)
		{
			ext = url.substring(i + 1);
		} else
		{
			ext = "";
		}

		if (ext != null)
		{
			String mime = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(ext);

			if (mime != null)
			{
				int j = mime.lastIndexOf("/");
				if (j >= 0)
				{
					String tipo = mime.substring(0, j);
					if (tipo.equals("audio"))
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Informa si hay una reproducción en curso o no
	 * 
	 * @return devuelve <b>true</b> en caso de que se esté reproduciendo un
	 *         audio, <b>false</b> en caso contrario.
	 */
	public boolean getEstaSonando()
	{
		return repMusica.isPlaying();
	}

	/**
	 * Informa si la reproducción está en modo pausa o no
	 * 
	 * @return devuelve <b>true</b> en caso de que la reproducción se encuentre
	 *         en pausa, <b>false</b> en caso contrario.
	 */
	public boolean getEstaPausado()
	{
		return pausado;
	}

	/**
	 * Restarts the iterator at the start of the list and plays the file it yields. Each completion
	 * then plays the following file, until getArchivoSiguiente returns null after the last one. An
	 * empty list does nothing.
	 */
	public void play()
	{
		pausado = false;
		if (listaFicheros.size() > 0)
		{
			iterador = listaFicheros.listIterator();
			ultimoPrevio = false;
			File f = getArchivoSiguiente();
			if (f != null)
			{
				play(f.getAbsolutePath());
			}
			setOnRepMusCompletadaListener(new OnRepMusCompletadaListener()
			{

				@Override
				public void onRepMusCompletadaListener()
				{
					File f = getArchivoSiguiente();
					if (f != null)
					{
						play(f.getAbsolutePath());
					}

				}
			});
		}
	}

	/**
	 * Realiza la reproducción del audio localizado en el fichero indicado como
	 * parámetro
	 * 
	 * @param fichero
	 *            Identificador del fichero audio a reproducir
	 */
	public void play(String fichero)
	{
		FileInputStream fileInput = null;

		try
		{
			pausado = false;
			fileInput = new FileInputStream(fichero);
			// reset() returns the player to Idle, the only state that accepts setDataSource,
			// whatever it was doing before.
			repMusica.reset();
			repMusica.setDataSource(fileInput.getFD());
			pathFicheroActual = fichero;
			// Synchronous prepare; start() is only valid after it.
			repMusica.prepare();
			repMusica.start();
			repMusica
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{

						@Override
						public void onCompletion(MediaPlayer mp)
						{
							if (mOnRepComp != null)
							{
								mOnRepComp.onRepMusCompletadaListener();
							}
						}
					});

			// Returning false makes MediaPlayer also call the completion listener after an error,
			// so a file that fails during playback moves on to the next one.
			repMusica.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					return false;
				}
			});

		} catch (Exception ex)
		{
			ex.printStackTrace();
			// An empty path marks that no file is loaded after a failure.
			pathFicheroActual = "";
		} finally
		{
			try
			{
				// MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
				// If the file could not be opened, fileInput is still null and this throws into
				// the inner catch.
				fileInput.close();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Reanuda la reproducción si previamente ha sido previamente pausado
	 */
	public void reanudar()
	{
		// Only resumes a paused player; pausado ends false whether or not start() succeeded.
		try
		{
			if (pausado)
			{
				repMusica.start();
			}
		} catch (Exception ex)
		{
		} finally
		{
			pausado = false;
		}
	}

	/**
	 * Realiza la pausa de la reproducción en curso, en caso de que la hubiera.
	 * En caso contrario no realiza acción alguna.
	 */
	public void pause()
	{
		try
		{
			if (repMusica.isPlaying())
			{
				repMusica.pause();
				pausado = true;
			}
		} catch (Exception ex)
		{
			pausado = false;
		}
	}

	/**
	 * Detiene la reproducción de audio actual
	 */
	public void stop()
	{
		try
		{
			repMusica.stop();
		} catch (Exception ex)
		{
		} finally
		{
			pausado = false;
		}
	}

	/**
	 * Pasa al audio anterior de la carpeta de audios.
	 */
	public void previo()
	{
		// The position moves even when nothing is playing, but the file is only started if the
		// player is currently playing. While paused, this only moves the position. siguiente()
		// behaves the same way.
		if (listaFicheros.size() > 0)
		{
			File f = getArchivoPrevio();
			if (f != null)
			{
				if (repMusica.isPlaying())
				{
					play(f.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Pasa al siguiente audio de la carpeta de audios.
	 */
	public void siguiente()
	{
		if (listaFicheros.size() > 0)
		{
			File f = getArchivoSiguiente();
			if (f != null)
			{
				if (repMusica.isPlaying())
				{
					play(f.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Example with files [a, b, c], after next() returned a and then b: the cursor lies after b,
	 * so the extra previous() passes b and the call returns a. At the first file it returns null
	 * and the cursor stays before it.
	 */
	private File getArchivoPrevio()
	{
		ultimoPrevio = true;
		if (ultimoSiguiente)
		{
			iterador.previous();
			ultimoSiguiente = false;
		}

		if (iterador.hasPrevious())
		{
			return iterador.previous();
		}

		return null;
	}

	/**
	 * Mirror of getArchivoPrevio: after a backward move, the extra next() passes the file just
	 * returned. Returns null after the last file.
	 */
	private File getArchivoSiguiente()
	{
		ultimoSiguiente = true;
		if (ultimoPrevio)
		{
			iterador.next();
			ultimoPrevio = false;
		}

		if (iterador.hasNext())
		{
			return iterador.next();
		}

		return null;
	}

	/**
	 * Obtiene el fichero con el siguiente audio a reproducir de la
	 * carpeta de musica
	 * 
	 * @return fichero con el audio siguiente a reproducir
	 */
	public File archivoAnterior()
	{

		ultimoSiguiente = true;
		if (ultimoPrevio)
		{
			iterador.next();
			ultimoPrevio = false;
		}

		return iterador.next();
	}

	/**
	 * Obtiene el fichero con el siguiente audio a reproducir de la
	 * carpeta de musica
	 * 
	 * @return fichero con el audio siguiente a reproducir
	 */
	public File archivoSiguiente()
	{

		ultimoSiguiente = true;
		if (ultimoPrevio)
		{
			iterador.next();
			ultimoPrevio = false;
		}

		// There is no hasNext() check, so past the last file this throws NoSuchElementException.
		return iterador.next();
	}

	/**
	 * Configura el volumen de reproduccion de la música.
	 * 
	 * @param volumenMusica
	 *            Valor de volumen a establecer
	 */
	public void setVolumenMusica(int volumenMusica)
	{
		TypedValue outValue = new TypedValue();
		contexto.getResources().getValue(R.dimen.pref_volumen_musica_max,
				outValue, true);

		float maximo = outValue.getFloat();
		float volumenF = volumenMusica;

		// Levels at or above the maximum play at full volume.
		if (volumenF >= maximo)
		{
			repMusica.setVolume(1, 1);
		} else
		{
			// Logarithmic curve from 0 to 1. With a maximum of 100, level 0 gives 0, 50 gives
			// about 0.15, 90 gives 0.5 and 99 gives 1.0.
			float log1 = (float) (Math.log(maximo - volumenF) / Math.log(maximo));
			repMusica.setVolume(1 - log1, 1 - log1);
		}
	}

	/**
	 * Aumenta en 10 el nivel del volumen de reproduccion de la musica.
	 */
	public void subeVolumenMusica()
	{
		// Stores the new level in the preferences before applying it, so the stored level and the
		// player stay the same. It is clamped to the maximum from resources.
		int volumen = Principal.misPreferencias.getVolumenMusica() + 10;

		TypedValue outValue = new TypedValue();
		contexto.getResources().getValue(R.dimen.pref_volumen_musica_max,
				outValue, true);

		int maxVolumen = (int) outValue.getFloat();

		if (volumen > maxVolumen)
		{
			volumen = maxVolumen;
		}

		Principal.misPreferencias.setVolumenMusica(volumen);

		setVolumenMusica(volumen);
	}

	/**
	 * Reduce en 10 el nivel del volumen de reproduccion de la música.
	 */
	public void bajaVolumenMusica()
	{
		// Same as subeVolumenMusica, but clamped to the minimum from resources; the float minimum
		// is truncated to int.
		int volumen = Principal.misPreferencias.getVolumenMusica() - 10;

		TypedValue outValue = new TypedValue();
		contexto.getResources().getValue(R.dimen.pref_volumen_musica_min,
				outValue, true);

		float minimo = outValue.getFloat();
		if (volumen < minimo)
		{
			volumen = (int) minimo;
		}

		Principal.misPreferencias.setVolumenMusica(volumen);

		setVolumenMusica(volumen);
	}

	public void setOnRepMusCompletadaListener(OnRepMusCompletadaListener listener)
	{
		mOnRepComp = listener;
	}

	/**
	 * Se liberan los recurstos utlizados por el motor de reproduccion de
	 * archivos de audio/video
	 */
	public void destroy()
	{
		// After release() the player cannot be used again, so no other method of this class may be
		// called afterwards.
		if (repMusica != null)
		{
			repMusica.release();
		}
	}

	public void resetea() {
		repMusica.reset();
	}

	/**
	 * Establece el fichero actual de musica en reproduccion
	 * @param ficheroActual Path del archivo de musica en reproduccion
	 */
	public void setPathFicheroActual(String ficheroActual)
	{
		pathFicheroActual = ficheroActual;
	}

	/**
	 * Obtiene el path del archivo de musica en reproduccion
	 * @return El path del fichero de musica actual
	 */
	public String getPathFicheroActual()
	{
		return pathFicheroActual;
	}



}

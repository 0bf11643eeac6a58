package es.velrabex.verbo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.HashSet;

// clase que contiene la informacion necesaria para el comando decir (la imagen y el mensaje)
public class ComandoDecir extends Comando implements Cloneable
{
	private Context 	   contexto;
	private String          mensaje;
	private boolean 	    usaTxtCel;

	private Bitmap          imagenEscalada;
	private String          imagenPath;  // si no esta vacia la imagen se mostrara
	private String          sonidoPath;  // la ruta al fichero con el sonido para la palabra

	private int 		          altoImagen = 0;

	public ComandoDecir(Context mContexto, String mensaje, boolean usaTxtCel, String pathImagen, boolean usaImgCel,
						String pathSonido, boolean usaSonCel)
	{
		contexto      = mContexto;
		this.mensaje  = mensaje;
		// A null path is stored as "" so that `new File(imagenPath)` in escalaImagen and getImagen
		// never gets null, which would throw.
		if(pathImagen == null)
			this.imagenPath = "";
		else
			this.imagenPath = pathImagen;
		// Stored as given, with no null check; usaSonido calls equals on it, so callers must pass
		// a non-null path.
		this.sonidoPath  = pathSonido;
		this.usaTxtCel   = usaTxtCel;
	}

	@Override
	public void ejecutate(Celda celda)
	{
		CntTxt contTexto = celda.getContTexto();

		// Para las notas escritas por el usuario, el texto esta en el comando de su contenido
		if(contTexto instanceof CntTxtNota)
		{
			Nota nota = ((CntTxtNota)contTexto).getNota();
			if(nota != null)
			{
				Principal.comunica(nota);
			}
		}
		else
		{
			if(usaTxtCel)
			{
				// En tableros que son en realidad pilas de tableros el texto no esta entre las
				// caracteristicas de este comando, sino que se lee el texto de la Celda del comando
				this.mensaje = celda.getTexto();
				// For predictive cells the last bar item is removed first. Only the cell whose
				// index matches getIndCeldaAnadePred adds the word to the user dictionary.
				if(contTexto instanceof CntTxtPredictivo)
				{
					// si la palabra no esta en ningun diccionario se añade al de usuario
					Principal.getBarra().borraUltimoItem();

					if(Principal.getBarra().getIndCeldaAnadePred() == celda.getIndice())
					{
						// The length check keeps substring(1) valid. A 1-character message becomes
						// "", and a 6-character one keeps its last 5.
						if((mensaje != null) && (mensaje.length() > 0))
						{
							mensaje = mensaje.substring(1, mensaje.length()); // mensaje sin barra separadora inicial
							boolean estaEnDiccionario = Principal.misPreferencias.esPalabDiccionario(mensaje);
							// comprueba si la palabra del texto esta en el diccionario del idioma
							boolean estaEnDicIdioma = Principal.getDiccionario().contiene(mensaje);
							// la añade al diccionario del usuario si no existia
							if(!(estaEnDiccionario || estaEnDicIdioma))
							{
								// The word is kept in memory and also persisted for the selected
								// user, so it is there after a restart.
								Principal.misPreferencias.addPalabDicUsuario(mensaje);
								addPalDicUsuarioPref(contexto, mensaje);
							}
						}
					}
				}
			}

			// IMPORTANTE
			// Para las celdas que utilizan texto, el puntero al modelo comun de
			// este comando es el mismo solo cambia el texto pero bitmap y
			// sonido siguen siendo los mismos, por tanto se comunica una copia de
			// este comando en lugar de este comando.
			try
			{
				// The copy keeps the mensaje read above. Later changes to this.mensaje by other
				// cells sharing this command do not alter what was communicated.
				Principal.comunica(this.clone());
			}
			catch(CloneNotSupportedException e)
			{
				// Fallback: the shared instance itself is communicated, so later text changes will
				// be visible through it.
				e.printStackTrace();
				Principal.comunica(this);
			}

			if(Principal.misPreferencias.getConjugarVerbos())
			{
				if(contTexto instanceof CntTxtNombre)
				{
					// se toman la persona y el numero del nombre para conjugar los verbos de la pagina
					CntTxtNombre cntTxtNomb = (CntTxtNombre)contTexto;
					Principal.getConjugacion().setPersonaGram(cntTxtNomb.getPersonaGram());
					Principal.getConjugacion().setNumeroGram(cntTxtNomb.getNumeroGram());

					// Una vez se ha pulsado un nombre ha terminado el contexto de pronombre personal
					// y los verbos de la celda se deben escribir en presente
					if(Principal.getConjugacion().getTiempoGram() == Conjugacion.TiempoGram.INFINITIVO)
							Principal.getConjugacion().setTiempoGram(Conjugacion.TiempoGram.INDICATIVO_PRESENTE_SIMPLE);

					// despues se llama para repintar todas las celdas de verbos que tienen imagenes conjugadas
					Principal.getPagina().setConjugacion();
				}
			}
			// si esta activada la vuelta a infinitivo tras una cadena verbal
			if(Principal.misPreferencias.getVolverAInfinitivo())
			{
				// Pressing a verb ends the verbal chain: the tense goes back to infinitive and the
				// verb cells are repainted.
				if(contTexto instanceof CntTxtVerbo)
				{
					Principal.getConjugacion().setTiempoGram(Conjugacion.TiempoGram.INFINITIVO);
					Principal.getPagina().setConjugacion();
				}
			}
		}
		// Outside both branches, so the command chain continues for notes and for every other
		// cell.
		Principal.siguienteComando(celda);
	}

	/**
	 * The image is square. Example: altoRepresentacion 200 and altoTexto 40 give 160x160 with
	 * text, or 200x200 with no text. imagenPath is cleared when the file is missing or scaling
	 * returns null, so the cell then shows no image.
	 */
	public void escalaImagen(int altoRepresentacion, int altoTexto)
	{
		File ficheroImagen = new File(imagenPath);
		if(ficheroImagen.exists())
		{
			// Normalmente hay imagen y texto pero si no hay texto la imagen ocupa todo el alto de la celda
			if((mensaje != null) && (!mensaje.equals("")))
				altoImagen = (altoRepresentacion - altoTexto);
			else
				altoImagen = altoRepresentacion;
			imagenEscalada = Utilidades.escalaBitmap(imagenPath, altoImagen, altoImagen, true);
			// Si no cabe la imagen se elimina
			if(imagenEscalada == null)
				imagenPath = "";
		}
		else
			imagenPath = "";
    }

	// guarda la palabra en el diccionario de usuario de las preferencias del usuario seleccionado
	private void addPalDicUsuarioPref(Context contexto, String nuevaPal)
	{
		// The preferences file is named after the user selected in the default preferences; "" is
		// the fallback name.
		SharedPreferences prefsPrivate = contexto.getSharedPreferences(PreferenceManager.getDefaultSharedPreferences(contexto).getString(contexto.getString(R.string.pref_usuario_selec), ""), Context.MODE_PRIVATE);
		// The set returned by getStringSet must not be modified (the editor would see no change and
		// write nothing), so a copy is edited and stored.
		HashSet<String> misPalabComp = new HashSet<String>(prefsPrivate.getStringSet(contexto.getResources().getString(R.string.pref_diccionario_usuario), new HashSet<String>()));
		misPalabComp.add(nuevaPal);
		// apply() writes asynchronously; the in-memory update at the call site is what takes
		// effect immediately.
		prefsPrivate.edit().putStringSet(contexto.getResources().getString(R.string.pref_diccionario_usuario), misPalabComp).apply();
	}
	
	/**
	 * mensaje must be non-null. Java concatenation would otherwise produce the text "null"
	 * followed by the letters.
	 */
	public void anadeLetras(String nuevoMensaje)
	{
	   mensaje = mensaje + nuevoMensaje;
	}   
	
	// el devuelto varia si quedo o no vacio
	public boolean quitaLetra()
	{
	   boolean vacio = true;
	   if(mensaje.length() == 1)
	     mensaje = "";
	   else if(mensaje.length() > 0)
	   {
		   mensaje = mensaje.substring(0, mensaje.length()-1);
	       vacio = false;
	   }
	   
	   return vacio;
	}   

	public void setMensaje(String nMensaje)
	{
      mensaje = nMensaje;
	}   
	
	public String getMensaje()
	{
      return mensaje;
	}

	/**
	 * This decodes the full-size file on every call. It falls back to the scaled bitmap only when
	 * the file does not exist, and returns null if neither is available.
	 */
	public Bitmap getImagen()
	{
        File ficheroImagen = new File(imagenPath);
	    if(ficheroImagen.exists())
	    {
            BitmapFactory.Options myOptions = new BitmapFactory.Options();
		    return BitmapFactory.decodeFile(imagenPath, myOptions);
        }
	    else if(imagenEscalada != null)
	    	return imagenEscalada;
		else
			return null;
	}
	
	public Bitmap getImagenEscalada()
	{
		return imagenEscalada;
	}

	public String getImagenPath()
	{
		return imagenPath; 
	}	
	
	public void setImagenPath(String nImagenPath)
	{
		imagenPath = nImagenPath;
	}
	
	public int getAltoImagen()
	{
		return altoImagen;
	}
	
	public String getSonido()
	{
		return sonidoPath;
	}	
	
	/**
	 * True for any non-empty path.
	 */
	public boolean usaSonido()
	{
		return !sonidoPath.equals("");
	}
	
	@Override
    public ComandoDecir clone() throws CloneNotSupportedException 
	{
        return (ComandoDecir)super.clone();
    }
}

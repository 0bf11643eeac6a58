package es.velrabex.verbo;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Clase que carga y contiene un diccionario con las palabras de un idioma
 */
public class Diccionario {

	/** Locale a usar para comparar */
	Locale locale;
	/** Array con todas las palabras del diccionario */
	String[] palabras;
	/** Array con todas las palabras del diccionario sin acentos */
	String[] palabrasNorm;
	/** Contexto desde el cual se carga el array */
	Context contexto;

	// Acentos a quitar
	/** Lista de caracteres en Unicode a sustituir */
	private static final String UNICODE = "ÀàÈèÌìÒòÙùÁáÉéÍíÓóÚúÝýÂâÊêÎîÔôÛûŶŷÃãÕõÑñÄäËëÏïÖöÜüŸÿÅåÇçŐőŰű";
	/** Lista de caracteres tras la sustitución */
	private static final String PLAIN_ASCII  = "AaEeIiOoUuAaEeIiOoUuYyAaEeIiOoUuYyAaOoNnAaEeIiOoUuYyAaCcOoUu";

	/** Constructor de la clase que recibe el contexto
	 * 
	 * @param contexto Contexto desde el cual se carga el array
	 */
	public Diccionario(Context contexto){
		this.contexto= contexto;
	}
	
	/** Carga el diccionario asociado al idioma
	 * 
	 * @param locale Idioma de las palabras
	 */
	public void cargaDiccionario(Locale locale){
		this.locale= locale;
		// Only the language part of the locale picks the asset, so es_ES and es_MX both read
		// dicts/es.
		String ruta= "dicts/"+ locale.getLanguage();
		BufferedReader res= null;
		ArrayList<String> defecto= new ArrayList<String>();
		// User words go in first, so busca returns them before dictionary words. Duplicates are
		// not removed, so a word in both lists is returned twice.
		defecto.addAll(Principal.misPreferencias.getPalabDicUsuario());
		String palabra;
		int ind;
		
		try {
			res= new BufferedReader(new InputStreamReader(contexto.getAssets().open(ruta)));

			while ((palabra= res.readLine()) != null){
				defecto.add(palabra);
			}
		}
		catch (IOException ex){
			// Si no hay diccionario para el idioma se usan solo las palabras del usuario
		}
		finally{
			// This runs even when the asset is missing or reading fails partway. Any lines read
			// before the failure are kept.
			palabras= new String[defecto.size()];
			palabrasNorm= new String[defecto.size()];
			ind= 0;
			for (String pal: defecto){
				palabras[ind]= pal;
				ind++;
			}
			// Until CargaNormalizado finishes, palabrasNorm is the same array as palabras, so
			// searches match against the accented words.
			palabrasNorm= palabras;
			new CargaNormalizado().execute();
			try {
				if (res != null) res.close();
			}
			catch (IOException ex){
			}
		}
		
	}

	/** Busca en el diccionario las palabras que comienzan por la cadena pasada.
	 * En caso de que la cadena no coincida con el principio de ninguna palabra, devuelve
	 * una lista vacía.
	 * 
	 * @param cad Cadena que debe ser el principio de la palabra
	 * @param maxPalabras Número máximo de palabras a buscar
	 * @return Lista con las <b>maxPalabras</b> primeras palabras (en caso de existir) que 
	 * comienzan por la cadena
	 */
	public ArrayList<String> busca(String cad, int maxPalabras){
		return busca(cad, 0, maxPalabras);
	}

	/** 
	 * Busca en el diccionario las palabras que comienzan por la cadena pasada.
	 * En caso de que la cadena no coincida con el principio de ninguna palabra, devuelve 
	 * una lista vacía.
	 * 
	 * @param cad Cadena que debe ser el principio de la palabra
	 * @param indInicio Indice desde el que se comienza a escribir en la lista de
	 * palabras (para indicar desplazamiento en la búsqueda de palabras)
	 * @param indFin Indice en el que se debe terminar de buscar (para indicar número
	 * de terminaciones a buscar).
	 * @return Lista con las palabras desde <b>indInicio</b> hasta 
	 * <b>indFin</b>- 1 que comienzan por la cadena
	 */
	public ArrayList<String> busca(String cad, int indInicio, int indFin){
		ArrayList<String> palaEncon= new ArrayList<String>();
		String cadMin= cad.toLowerCase(locale);
		// Once the words are normalized, the query loses its accents too
		if (palabrasNorm != palabras) cadMin= quitaAcentos(cadMin);
		int tamaCad= cad.length();
		String palabra;
		int ind= 0; // Número de palabras encontradas que comienzan por la cadena
		int iterac= 0; // Iterac en el bucle
		
		int maxd= palabras.length;
		// An empty query returns an empty list without scanning.
		if (tamaCad> 0){
			for (; iterac< maxd; iterac++){
				palabra= palabras[iterac];
				if ((palabra.length() >= tamaCad) &&
					 (palabrasNorm[iterac].startsWith(cadMin))){
					// ind counts every match, but only matches from number indInicio onward are
					// kept. For example, indInicio 2 and indFin 5 return the third to fifth
					// matches.
					if (ind >= indInicio) 
						palaEncon.add(palabra);
					ind++;
					// This is checked after the increment. So indFin 0 or less never stops the
					// loop, and every match from indInicio on is returned.
					if (ind == indFin) break;
				}
			}
		}
		return palaEncon;
	}
	
	/**
	 * Quita los acentos al texto
	 * 
	 * @param input El texto a sustituir
	 * @return Texto original sin acentos
	 */
	public String quitaAcentos(String input) {

	    if (input == null) return null;
	    
	    StringBuilder output= new StringBuilder(input.length());
	    boolean quitado= false;
	    char c;
	    int pos;
	    
	    for (int ind= 0, tam= input.length(); ind< tam; ind++) {
	        c= input.charAt(ind);
	        // Characters up to 126 skip the table lookup. Characters not in UNICODE are copied
	        // unchanged.
	        if (c <= 126) pos= -1;
	        else pos= UNICODE.indexOf(c);
	        if (pos > -1){            	
	            // UNICODE and PLAIN_ASCII must stay the same length, because a character's index
	            // in one selects its replacement in the other. The output is always as long as the
	            // input.
	            c= PLAIN_ASCII.charAt(pos);
	            quitado= true;
	        }
	        output.append(c);
	    }

	    // When nothing was replaced, the same instance is returned rather than a copy.
	    if (!quitado) return input;
	    return output.toString();
	} 
	
	/** 
	 * Indica si la palabra está en el diccionario
	 * @param palabra La palabra a buscar
	 * @return Cierto si la palabra está en el diccionario
	 */
	public boolean contiene(String palabra){
		// This is an exact, case-sensitive linear scan of the original words; palabrasNorm is not
		// used.
		return Arrays.asList(palabras).contains(palabra);
	}
	
	/** Devuelve el Locale actual de la clase
	 * 
	 * @return El objeto Locale actual
	 */
	
	public Locale getLocale(){
		return locale;
	}
	
	/**
	 * Clase para cargar el diccionario normalizado en otro hilo
	 */
	private class CargaNormalizado extends AsyncTask<Void, Void, Void>{
		
		/**
		 * This is sized when the task is created, so it matches palabras as it was at that moment.
		 */
		String[] palabrasNormAux= new String[palabras.length];

		/**
		 * Rellena el array auxiliar 
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			// Se normaliza sobre un array auxiliar que se copia al terminar,
			// para que palabrasNorm no quede a medio rellenar durante el cálculo
			
			int ind= 0;
			int tam= palabras.length;
			
			for (; ind< tam; ind++)
				palabrasNormAux[ind]= quitaAcentos(palabras[ind]);
			
			return null;
		}

		/**
		 * Pasa el array aux al original
		 */
		@Override
		protected void onPostExecute(Void result) {
			// This runs on the UI thread and swaps the whole array at once, so readers see either
			// the old array or a complete one.
			palabrasNorm= palabrasNormAux;
		}
		
	}
}

package es.velrabex.verbo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Esta clase contiene un ArrayList con los ficheros que se consideren "tableros".
// Un tablero se define como un archivo con extensión ".verbo" o una carpeta que contenga esta clase de archivos.
// La lista se actualiza al crearse la instancia, al recibir el aviso de que se ha desmontado un almacenamiento
// o cuando se llama a actualizaTableros.
public class ListaTableros extends BroadcastReceiver {
	
	/*** Variables de la clase ***/
	
	// Patrón Singleton.
	private static ListaTableros miListaSingleton;

	// ArrayList con todos los ficheros que se considera que son tableros.
	private ArrayList<File> miListaTableros;
	// Contexto de la aplicación.
	private Context contexto;
	// Número de procesos de actualización de tableros en curso.
	private int actualizando = 0;
	
	/*** Interfaces ***/
	
	public interface OnActualizacionCompletadaListener{
		public void onActualizacionCompletada();
	}
	
	/*** Eventos ***/
	
	// Evento que se llama cuando se acaba de realizar la actualización completa de la lista de tableros en background.
    private OnActualizacionCompletadaListener miListenerComp;

    // Vigila la memoria externa mientras vive el singleton.
    private FileObserver observador;

	/*** Constructor ***/
	
	private ListaTableros(final Context contexto){
		// Obtener la raiz del sistema de ficheros de almacenamiento externo.
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();

		// FileObserver para estar pendiente de los cambios en la tarjeta SD.
		observador = new FileObserver(root, FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE){
			
			@Override
			public void onEvent(int event, String path) {
				 
				 // Each file event starts a separate scan. Concurrent scans each replace
				 // miListaTableros when they finish, so the last one to finish wins.
				 ActualizaTablerosBackgroundTask tarea = new ActualizaTablerosBackgroundTask(contexto);
				 
 				 // Ejecuta la tarea sin parámetros ya que no se usa ninguno.
				 tarea.execute();
			}
		};
		observador.startWatching();

		// Actualizo por primera vez la lista de tableros.
		ActualizaTablerosBackgroundTask tarea = new ActualizaTablerosBackgroundTask(contexto);
		tarea.execute();
	}

	/*** Métodos ***/
	
	// Devuelve la instancia de esta clase.
	public static ListaTableros getInstance(Context contexto) {
		// Once the instance exists, the context passed by later callers is ignored.
		if (miListaSingleton == null) {
			synchronized (ListaTableros.class) {
				miListaSingleton = new ListaTableros(contexto);
			}
		}
		return miListaSingleton;
	}
	
	// Devuelve si el processo de actualización de tableros está en curso.
	public boolean getActualizando(){
		return actualizando > 0;
	}
	
	// Método para añadir listener de evento OnActualizacionCompleta.
	public void setOnActualizacionCompletada(OnActualizacionCompletadaListener listenerComp){
		miListenerComp = listenerComp;
	}
	
	// Actualiza la lista de tableros.
	public void actualizaTableros(Context contexto){
		ActualizaTablerosBackgroundTask tarea = new ActualizaTablerosBackgroundTask(contexto);
		// Ejecuta la tarea sin parámetros ya que no se usa ninguno.
		tarea.execute();
	}
	
	
	@Override
	public void onReceive(Context contexto, Intent intent) {
		// Only ACTION_MEDIA_UNMOUNTED triggers a rescan, and other actions are ignored.
		if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)){
			ActualizaTablerosBackgroundTask tarea = new ActualizaTablerosBackgroundTask(contexto);
			tarea.execute();
		}
	}
	
	
	// Devuelve un ArrayList con los tableros ordenado alfabéticamente. Devuelve null si la lista aún no se ha cargado...
	// Para obtener la lista en caso de que no llegue es recomendable usar getTableros con el parámetro ordenada a false.
	// De esta forma obtendremos la lista aunque no este ordenada.
	public ArrayList<File> getTablerosOrdenAlf(){

		// miListaTableros stays null until the first scan has finished.
		if (miListaTableros == null)
			return null;

		// clone makes a shallow copy, so removing and sorting here leave the shared list
		// untouched. The File objects themselves are shared.
		ArrayList<File> listaClonada = (ArrayList<File>) miListaTableros.clone();

		// Directories are dropped so only .verbo files remain, sorted by name ignoring case, so
		// "A.verbo" comes before "b.verbo".
		for(File nombre: miListaTableros)
			if(nombre.isDirectory())
				listaClonada.remove(nombre);
		
		Collections.sort(listaClonada, new Comparator<File>() {
		    public int compare(File a, File b) {
		        return a.getName().compareToIgnoreCase(b.getName());
		    }
		});
		
		return listaClonada;
		
	}

	/**
	 * With ordenada false this returns the live list itself, which is null before the first scan.
	 * With ordenada true it returns a sorted copy without directories, which needs a finished
	 * scan.
	 */
	public ArrayList<File> getTableros(boolean ordenada){
		ArrayList<File> listaDevuelta;
		ArrayList<File> listaClonada;
		
		listaDevuelta = miListaTableros;
		
		if (ordenada){
			
			listaClonada = (ArrayList<File>) miListaTableros.clone();
			
			for(File nombre: miListaTableros){
				if(nombre.isDirectory())
					listaClonada.remove(nombre);
			}
			
			Collections.sort(listaClonada, new Comparator<File>() {
			    public int compare(File a, File b) {
			        return a.getName().compareToIgnoreCase(b.getName());
			    }
			});
			
			listaDevuelta = listaClonada;
		}
		 
		return listaDevuelta;
	}
	
	/*** ActualizaTablerosBackgroundTask ***/
	
	public class ActualizaTablerosBackgroundTask extends AsyncTask<Void, Void, ArrayList<File>>{

		Context contexto;
		
		ActualizaTablerosBackgroundTask(Context contexto){
			this.contexto = contexto;
		}
		
		protected void onPreExecute(){
			// Runs on the UI thread, as onPostExecute does, so the flag and the list change only
			// there.
			actualizando++;
		}
		
		// Se ejecuta cuando se ha terminado de ejecutar doInBackground.
		protected void onPostExecute(ArrayList<File> listaResultado){
			super.onPostExecute(listaResultado);
			actualizando--;
			// The list is replaced whole rather than filled in place, so readers never see a
			// partial scan.
			miListaTableros = listaResultado;
			// Notificamos a clase principal que se ha completado la actualización de la lista de tableros.
			if (miListenerComp != null) // Si no se ha asignado ninguna clase a este evento se produce una excepción.
				miListenerComp.onActualizacionCompletada();
		}
		
		// Obtiene los ficheros con extensión .verbo que se encuentren en la tarjeta SD y los introduce en
		// un ArrayList.
		protected ArrayList<File> doInBackground(Void... params) {

			ArrayList<File> listaResultado = new ArrayList<File>();
			
			// From API 19 every mounted volume is scanned, not only the primary one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && contexto != null) {
			    List<String> results = new ArrayList<String>();
			    // Returns one app directory per volume. An entry is null when that volume is
			    // unavailable.
			    File[] externalDirs = contexto.getExternalFilesDirs("external");
			    for (File file : externalDirs) {
			        if (file != null) {
			            // Elimina /Android/data/... de la ruta para obtener la raíz del dispositivo externo necesaria
						// para poder almacenar o leer ficheros.
			        	int index = file.getAbsolutePath().lastIndexOf("/Android/data");
			            if (index >= 0) {
				            String path = file.getAbsolutePath().substring(0, index);

			                try {
			                    // Resolves symbolic links. If this fails, the trimmed path is
			                    // kept.
			                    path = new File(path).getCanonicalPath();
			                } catch (IOException e) {
			                    // Silently ignore ...
			                }

			                results.add(path);
			            }
			        }
			    }
			    String[] storageDirectories;
			    storageDirectories = results.toArray(new String[0]);
			    
			    for (int i = 0; i < storageDirectories.length; ++i){
				    File file = new File(storageDirectories[i]);
				    getFiles(file, listaResultado);
			    }
			}
			else{
				// Genero el arrayList con la lista de archivos que se consideran tableros.
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
				getFiles(file, listaResultado);
				
			}
		    
			ArrayList<String> nombresTableros;
			nombresTableros = new ArrayList<String>();
			
			for (int i = 0; i < listaResultado.size(); i++){
				if(listaResultado.get(i).isDirectory())
					nombresTableros.add(listaResultado.get(i).getAbsolutePath());
				else
					nombresTableros.add(listaResultado.get(i).getName());
			}
			return listaResultado;
		}
		
		// Obtiene los ficheros con extensión .verbo que se encuentren en la tarjeta SD y los introduce en
		// un ArrayList. En caso de encontrarse en un mismo directorio varios archivos con esa extensión
		// se almacena el directorio que los contiene justo antes del primero de ellos.
		public void getFiles(File root, ArrayList<File> arrayList){
			boolean primeraRutaDirectorio = true;
			// listFiles returns null when root is not a readable directory, and then nothing is
			// added.
			File[] files  = root.listFiles();
			if(files!=null)
				for(File file : files) {
			        if(!file.isHidden())
			        	if(file.isDirectory())
			        		getFiles(file, arrayList);
			        	else{
			        		String nombreFichero = file.getName();
			        		// Obtenemos el index donde empieza la extensión del fichero.
							int index = nombreFichero.lastIndexOf(".");
				        	if(index >= 0){
				        		// Comprobamos la extensión del fichero para ver si se considera como tablero.
				        		// Sumamos 1 para quitar el punto de la extensión.
				        		String extension = nombreFichero.substring(index+1, nombreFichero.length());
				        		// The match is case-sensitive, so "x.VERBO" is not a tablero. A
				        		// name without a dot is skipped.
				        		if(extension.equals("verbo")){
				        			if(primeraRutaDirectorio){
				        				primeraRutaDirectorio = false;
				        				arrayList.add(root);
				        			}
				        			arrayList.add(file);
				        		}
				        	}
			        	}
			    }
		}
	}
}

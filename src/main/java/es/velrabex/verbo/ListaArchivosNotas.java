package es.velrabex.verbo;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

public class ListaArchivosNotas extends android.content.BroadcastReceiver {

    private boolean actualizando = false;
    private ArrayList<File> miListaArchivosNotas;
    private static ListaArchivosNotas miListaSingleton = null; //hace que esta clase sea singleton
    private OnActualizacionCompletadaListener miListenerComp;
    private MyFileObsever myFileObsever; // vigila la memoria externa mientras vive el singleton

    //devuelve el unico objeto que se puede crear de esta clase
    public static ListaArchivosNotas getInstance(android.content.Context context){
	
	// Context is not used. Every caller gets the same instance.
	if (miListaSingleton==null){
	    synchronized(ListaArchivosNotas.class){
		miListaSingleton = new ListaArchivosNotas();
	    }
	}
	
	return miListaSingleton;
    }

    //Interfaz de eventos usada para comprobar cuando se ha completado la actualizacion de la lista de archivos de notas
    public interface OnActualizacionCompletadaListener {
	public void onActualizacionCompletada();
    }

    //Clase FileObsever que es notificado cuando hay un cambio en un directorio
    private class MyFileObsever extends android.os.FileObserver {
	
	public MyFileObsever(String path, int mask){
	    super(path, mask);
	}

	@Override
	public void onEvent(int event, String file){
	    //actualiza la arrayList cuando se produce un cambio
	    new ActualizaNotasBackgroundTask().execute();
	}
    }


    //al crearse lanza la busqueda de todos los archivos de notas
    private ListaArchivosNotas(){
	
	String sdcard = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
	
	myFileObsever = new MyFileObsever(sdcard, android.os.FileObserver.CREATE | android.os.FileObserver.DELETE | android.os.FileObserver.MOVED_FROM | android.os.FileObserver.MOVED_TO);
	myFileObsever.startWatching();
	
	new ActualizaNotasBackgroundTask().execute();
    }

    public ArrayList<File> getNotas(){
	
	return miListaArchivosNotas;
    }

    public boolean getActualizando(){
	return actualizando;
    }

    public void setOnActualizacionCompletada(OnActualizacionCompletadaListener listener){
	miListenerComp = listener;
    }

    //ejecuta la actualización de la lista de archivos de notas
    public void actualizaNotas(){
	new ActualizaNotasBackgroundTask().execute();
    }

    //Al detectarse que se desmonta la memoria externa se actualiza la lista de archivos de notas
    @Override
    public void onReceive(Context context, Intent intent) {

	// Only media unmount triggers a refresh.
	if (intent.getAction().equals(android.content.Intent.ACTION_MEDIA_UNMOUNTED)){
	    new ActualizaNotasBackgroundTask().execute();
	}
    }

    public class ActualizaNotasBackgroundTask extends android.os.AsyncTask<Void, Void, ArrayList<File>> {

	
	@Override
	protected void onPreExecute(){
	    actualizando = true;
	}
	
	@Override
	protected void onPostExecute(ArrayList<File> listaResultado){
	    super.onPostExecute(listaResultado);
	    
	    // Each folder sorts ahead of its files, and they ahead of its subfolders. The comparison
	    // ignores case.
	    ordenaLista(listaResultado);
	    
	    actualizando = false;
	    // getNotas returns null until the first scan finishes.
	    miListaArchivosNotas = listaResultado;
	    
	    if(miListenerComp != null){
		miListenerComp.onActualizacionCompletada();
	    }
	}
	
	@Override
	protected ArrayList<File> doInBackground(Void... nada){
		
	    //toma todos los archivos de notas de la memoria y los introduce en una lista
	    ArrayList<File> listaArchivosNotas = new ArrayList<File>();
	    File sdcard = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
	    getFiles(sdcard, listaArchivosNotas);

	    ArrayList<String> lista = new ArrayList<String>();

	    for(int c = 0; c < listaArchivosNotas.size(); c++){
		    if(listaArchivosNotas.get(c).isDirectory()){	
			lista.add(listaArchivosNotas.get(c).getAbsolutePath());
		    }
		    else{
			lista.add(listaArchivosNotas.get(c).getName());
		    }
	    }
	    
	    return listaArchivosNotas;
	}
	
	//recorre todas las carpetas y subcarpetas y añade los archivos de notas encontrados, precedidos de su carpeta
	public void getFiles(File file, ArrayList<File> archivos){
	    // listFiles returns null for unreadable entries and for anything that is not a folder.
	    // Those are skipped.
	    File[] files = file.listFiles();
	    boolean alguno = true;
	    
	    if(files != null){
		for (File f: files){
		    //si el archivo esta oculto no se añade
		    if (!f.isHidden()){
			//se comprueba si es un directorio para entonces volver a llamar a la funcion
			if (f.isDirectory() && !f.isHidden()){
			    getFiles(f, archivos);
			}
			else{
			    //se comprueba si es un archivo de notas
			    String nombre = f.getName();
			    // The extension is the text after the last dot and must equal EXT_NOTAS_SP
			    // exactly, case included. Names with no dot are skipped.
			    if (nombre.lastIndexOf(".") >= 0 && !f.isHidden() && nombre.substring(nombre.lastIndexOf(".")+1, nombre.length()).equals(Utilidades.EXT_NOTAS_SP)){
				//se añade la carpeta la primera vez y despues el archivo de notas
				if(alguno){
				    archivos.add(file);
				    alguno = false;
				}
				archivos.add(f);
			    }
			}
		    }
		}
	    }
	}
    }

    //Ordena la lista por ruta alfabéticamente
    private void ordenaLista(ArrayList<File> miLista){
	java.util.Collections.sort(miLista, new java.util.Comparator<File>(){
		public int compare(File f1, File f2){
		    // '/' becomes '\1', below any character of a name, and a file hangs from its folder by
		    // '\0', below that: each folder comes first, then its files, then its subfolders.
		    String clave1 = (f1.isDirectory() ? f1.getAbsolutePath() : f1.getParent() + '\0' + f1.getName()).replace('/', '\1');
		    String clave2 = (f2.isDirectory() ? f2.getAbsolutePath() : f2.getParent() + '\0' + f2.getName()).replace('/', '\1');
		    return clave1.compareToIgnoreCase(clave2);
		}
	    });
    }
}

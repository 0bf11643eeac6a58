package es.velrabex.verbo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Dialog for browsing folders that returns the chosen path through DirectorioSeleccionadoListener.
 * dirActual is the folder shown, and the list is refilled in place as the user moves.
 */
public class SelectorDir {
	
	public interface DirectorioSeleccionadoListener {
		public void onDirectorioSeleccionado(String dir);
	}
	private String dirActual = "";
	private List<String> listaSubDir = null;
	private ArrayAdapter<String> listAdapter = null;
	private AlertDialog dirsDialog;
	private DirectorioSeleccionadoListener dirSelListener = null;
	private Context contexto;

	public SelectorDir(Context contexto, DirectorioSeleccionadoListener dirSelListener) {
		this.contexto = contexto;
		this.dirSelListener = dirSelListener;
	}

	/**
	 * Muestra un diálogo para elegir un directorio, partiendo de <i>dirInicial</i> o, si no es
	 * un directorio existente, del almacenamiento externo
	 */
	public void eligeDir(String dirInicial) {
		final String dirSDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
					
		File f = new File(dirInicial);
		if (!f.exists() || !f.isDirectory()){
			dirInicial = dirSDCard;
		}
		
		dirActual = dirInicial;
										
			// Obtenemos la lista de subdirectorios del directorio inicial
			listaSubDir = getDirectories(dirInicial);
			
			AlertDialog.Builder dialog = createDialogSelectorDirectorio(dirInicial, listaSubDir, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Picking a subfolder appends its name to dirActual and reloads the list. The
					// dialog stays open; only the accept button reports the path.
					dirActual += "/"+((AlertDialog)dialog).getListView().getAdapter().getItem(item);
					actualizaDirectorio();
				}
			});

			dialog.setPositiveButton(contexto.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (dirSelListener!=null){
						dirSelListener.onDirectorioSeleccionado(dirActual);
					}
				}
			}).setNegativeButton(contexto.getResources().getString(R.string.cancelar), null);

			dirsDialog = dialog.create();

			dirsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// onKey sees both press and release, so acting only on ACTION_DOWN climbs one
					// level per press.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
						// Back climbs to the parent unless dirActual equals the external storage
						// path or is the root, which has no parent. There it returns false, and
						// because the dialog is not cancelable, back does nothing; the cancel
						// button closes it.
						if (!dirActual.equals(dirSDCard) && new File(dirActual).getParent() != null){
							File directorioActual = new File(dirActual);
							dirActual = directorioActual.getParent();
							actualizaDirectorio();
						} else {
							return false;
						}
						return true;
					}
					return false;
					}
				});

			// Mostramos el diálogo de selección de directorio
			dirsDialog.show();
	}
	/**
	 * Obtiene un listado con el nombre de los subdirectorios bajo un path (<i>dir</i>) del sistema de ficheros
	 * @param dir path destino del que se extraerá la información de los subdirectorios
	 * @return Listado con los directorios contenidos en el path indicados 
	 */
	private List<String> getDirectories(String dir) {
		// Returns names only, not full paths. If listFiles() returns null, the loop throws inside
		// the try and an empty list is returned.
		List<String> dirs = new ArrayList<String>();
		try {
			File dirFile = new File(dir);

			// si el directorio no existe o no es un directorio, salimos
			if(!dirFile.exists() || !dirFile.isDirectory()) {
				return dirs;
			}

			for(File file : dirFile.listFiles()) {
				if(file.isDirectory()) {
					dirs.add(file.getName());					
				}
			}
		} catch(Exception e) {
		}

		// Natural String order, which is case-sensitive: "Zeta" sorts before "alfa".
		Collections.sort(dirs, new Comparator<String>() {
			public int compare(String dir1, String dir2) {
				return dir1.compareTo(dir2);
			}
		});

		return dirs;
	}
	private AlertDialog.Builder createDialogSelectorDirectorio(String title, List<String> listItems, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(contexto);

		dialogBuilder.setTitle(title);
		// The adapter wraps listItems itself, so actualizaDirectorio must refill that same list
		// rather than replace it.
		listAdapter = new ArrayAdapter<String>(contexto,  android.R.layout.select_dialog_item, android.R.id.text1, listItems);
		// -1 leaves no item checked.
		dialogBuilder.setSingleChoiceItems(listAdapter, -1, onClickListener);
		// Back cannot dismiss the dialog, because the key listener uses back for going up.
		dialogBuilder.setCancelable(false);

		return dialogBuilder;
	}
	private void actualizaDirectorio() {
		listaSubDir.clear();

		listaSubDir.addAll(getDirectories(dirActual));
		dirsDialog.setTitle(dirActual);

		listAdapter.notifyDataSetChanged();
	}
}

package es.velrabex.verbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * List screen over the note files held by ListaArchivosNotas. Picking a file ends it with
 * RESULT_OK and the file's absolute path in the result.
 */
public class AbrirNota extends ListActivity
							implements SwipeRefreshLayout.OnRefreshListener
{

	ProgressDialog dialog;
	SwipeRefreshLayout swipeRefreshLayout;

	ListaArchivosNotas miListaArchivosSing;
	ArrayList<File> listaArchivos = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abrir_tablero);
		setTitle(getResources().getString(R.string.abrir_nota));

		// importamos la referencia a SwipeRefreshLayout
		swipeRefreshLayout = findViewById(R.id.swiperefresh);
		swipeRefreshLayout.setOnRefreshListener(this);

		miListaArchivosSing = ListaArchivosNotas.getInstance(this);

		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.buscando_notas_en_el_dispositivo));

		// If the shared list is already being refreshed, the progress dialog stays open until the
		// completion listener below fills the list and cancels it.
		if(miListaArchivosSing.getActualizando()) {
			// como ya se está actualizando por otro método, salimos con el ProgressDialog en marcha
			dialog.show();
		}
		else {

			miListaArchivosSing.actualizaNotas();
			muestraFicheros(true);

			// no mostramos la barra de progreso de SwipeRefreshLayout
			swipeRefreshLayout.setRefreshing(false);
		}

		// Registered on the shared instance, this listener redraws the list after every update,
		// including the swipe refresh, which only starts one.
		miListaArchivosSing.setOnActualizacionCompletada(new ListaArchivosNotas.OnActualizacionCompletadaListener()
			{
				@Override
				public void onActualizacionCompletada()
				{
					AbrirNota.this.muestraFicheros(true);
					if (dialog.isShowing())
						dialog.cancel();

					// ocultamos barra SwipeRefreshLayout
					swipeRefreshLayout.setRefreshing(false);
				}
			});

		getListView().setOnItemLongClickListener(new miOnItemLongClickListener());
	} // onCreate

	/**
	 * Refills listaArchivos, the adapter's own list, from the list returned by getNotas, so each row
	 * and its position name the same file. It starts no scan.
	 */
	private void muestraFicheros(boolean importacion) {
		ListaArchivosAdapter listAdapter = (ListaArchivosAdapter)getListAdapter();
		if (listAdapter == null)
			setListAdapter(listAdapter = new ListaArchivosAdapter (this, android.R.layout.simple_list_item_1, listaArchivos));
		String pathArchivoNotasSis = Utilidades.getPathArchivoNotasSis();
		File archivoSistema = new File(pathArchivoNotasSis);
		listAdapter.clear();

		// With importacion true and the system notes file present, that file is left out of
		// what is shown.
		if (importacion && archivoSistema.exists()) {
			// si estamos importando un tablero, muestra todos los ficheros excepto el del sistema
			for (File archivo : miListaArchivosSing.getNotas()) {
				if (archivo.compareTo(archivoSistema)!= 0)
					listAdapter.add(archivo);
			}
		}
		else {
			// si no estamos importando, mostramos todos los archivos
			for (File archivo : miListaArchivosSing.getNotas())
				listAdapter.add(archivo);
		}
		listAdapter.notifyDataSetChanged();
	}

	//click de un elemento de la lista: carga el tablero pulsado
	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id)
	{
		try {
			super.onListItemClick(l, v, pos, id);

			cargaTablero(pos);
		}
		catch (Exception e) {
			// Any failure while loading the pressed item shows no message; the file list is
			// re-read instead.
			miListaArchivosSing.actualizaNotas();
		}
	}

	//creación del menú
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//infla el menu flotante; esto añade elementos a la action bar
		getMenuInflater().inflate(R.menu.abrir_tablero_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem  item) {
		//atiende los clicks de los items del menú
		switch (item.getItemId()) {
			//página web para conseguir tableros
			case R.id.accion_descargar:
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.link_conseguir_tableros)));
				startActivity(intent);
				return true;

			//actualiza la lista de tableros
			case R.id.accion_actualizar:
				// ponemos en marcha barra de progreso SwipeRefreshLayout
				swipeRefreshLayout.setRefreshing(true);

				// The refresh spinner is turned off by the completion listener, not here.
				miListaArchivosSing.actualizaNotas();
				muestraFicheros(true);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	//muestra diálogo de confirmación para borrar un tablero
	private void DialogoBorrar(String nombre, final int pos)
	{
		// The string resource is a format pattern that takes the board name.
		String mensaje = String.format(getResources().getString(R.string.esta_seguro_borrar_tablero), nombre);
		//cuadro de diálogo
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.borrar) + " " + nombre)
				.setMessage(mensaje);

		builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogo, int id)
			{
				//borramos el tablero
				borraTablero(pos);
			}
		});

		builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogo, int id)
			{
				//dejamos el tablero como estaba
			}
		});

		//creamos el cuadro de diálogo y lo visualizamos
		builder.show();
	}

	//cuadro de texto para cambiar el nombre del tablero
	private void DialogoRenombrar(final String tableroOrigen, final int pos)
	{
		//cuadro de diálogo
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Obtener el diseñador de diálogos
		LayoutInflater inflador = getLayoutInflater();

		//Inflar y establecer el diseño del diálogo
		// Pasar null como vista principal porque va en el diseño del diálogo
		View miDialogo = inflador.inflate(R.layout.dialogo_edittext, null);
		builder.setView(miDialogo);
		builder.setTitle(getResources().getString(R.string.renombrar) + " " + tableroOrigen);
		final EditText editText = miDialogo.findViewById(R.id.eTNuevoTexto);

		//elementos del botón positivo
		builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogo1, int id){
				String nombreNuevo = editText.getText().toString();
				// An empty name only shows a message; the dialog closes with nothing renamed.
				if (nombreNuevo.equals(""))
					Toast.makeText(AbrirNota.this, getResources().getString(R.string.introduzca_nombre_valido), Toast.LENGTH_SHORT).show();
				else
					renombraTablero(pos, nombreNuevo);
			}
		});

		//elementos del botón negativo
		builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogo, int id){
				//dejamos el tablero como estaba
			}
		});

		//creamos el cuadro de diálogo y lo visualizamos
		builder.show();
	}

	//borra un tablero de la lista de tableros y del dispositivo
	private void borraTablero(int posicion)
	{
		// The file is deleted from disk first. The list entry is dropped only if the delete
		// succeeds, so a failed delete leaves both unchanged.
		if (listaArchivos.get(posicion).delete())
		{
			listaArchivos.remove(posicion);
			ActualizaVistaLista();
		}
		else Toast.makeText(this, getResources().getString(R.string.imposible_borrar), Toast.LENGTH_SHORT).show();
	}

	//renombra un tablero de la lista de tableros y del dispositivo
	private void renombraTablero(int posicion, String nombreNuevo)
	{
		String nombreSinExt;

		// la extensión puede venir con el archivo a crear o no, por eso debemos normalizarlo
		int indicePunto = nombreNuevo.lastIndexOf(".");
		// A name typed with or without Utilidades.EXT_NOTAS ends up with exactly one copy of it.
		// Any other extension stays part of the name.
		if (indicePunto != -1 && nombreNuevo.substring(indicePunto).equals(Utilidades.EXT_NOTAS))
			nombreSinExt = nombreNuevo.substring(0, indicePunto);
		else
			nombreSinExt = nombreNuevo;

		File archivoOrigen = listaArchivos.get(posicion);
		// The renamed file stays in the same directory as the original.
		File archivoDestino = new File(archivoOrigen.getParentFile() + "/" + nombreSinExt + Utilidades.EXT_NOTAS);
		// A name whose file is there now (a row, or the hidden system notes file) is refused before
		// the disk is touched.
		if (archivoDestino.exists())
		{
			Toast.makeText(this, getResources().getString(R.string.usuario_ya_existe), Toast.LENGTH_SHORT).show();
		}
		else if (archivoOrigen.renameTo(archivoDestino))
		{
			// Replacing at the same index keeps the renamed item in its place in the list.
			listaArchivos.remove(posicion);
			listaArchivos.add(posicion, archivoDestino);
			ActualizaVistaLista();
		}
		else
			Toast.makeText(this, getResources().getString(R.string.imposible_renombrar), Toast.LENGTH_SHORT).show();
	}

	//carga un tablero en Verbo
	private void cargaTablero(int posicion)
	{
		// Directories are ignored. Only a regular file ends the activity, passing its path under
		// Utilidades.extraTablero.
		if (!listaArchivos.get(posicion).isDirectory())
		{
			String itemString = listaArchivos.get(posicion).getAbsolutePath();
			Intent intent = new Intent();
			intent.putExtra(Utilidades.extraTablero, itemString);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	// The shared list outlives this screen: it must not keep the listener and, through it, this screen
	@Override
	protected void onDestroy() {
		miListaArchivosSing.setOnActualizacionCompletada(null);
		super.onDestroy();
	}

	/**
	 * This only redraws the view; callers must already have changed listaArchivos.
	 */
	private void ActualizaVistaLista() {
		((ListaArchivosAdapter) getListAdapter()).notifyDataSetChanged();
	}

	/**
	 * Starts the update only; the list and the spinner are handled by the completion listener set
	 * in onCreate.
	 */
	@Override
	public void onRefresh()
	{
		miListaArchivosSing.actualizaNotas();
	}

	private class miOnItemLongClickListener
					implements AdapterView.OnItemLongClickListener
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> lista, View view, final int pos, long id)
		{
			//si es directorio, no hacemos nada
			if (listaArchivos.get(pos).isDirectory())
				return false;

			//muestra el menú de opciones del fichero
			final String nombreTablero = listaArchivos.get(pos).getName();
			AlertDialog.Builder builder = new AlertDialog.Builder(AbrirNota.this);
			builder.setTitle(nombreTablero);
			//añade el menú
			builder.setItems(R.array.acciones_archivos, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int opcion) {
					// Options follow the order of R.array.acciones_archivos: 0 loads, 1 renames, 2
					// deletes.
					switch(opcion) {
						case 0:
							cargaTablero(pos);
							break;

						case 1:
							DialogoRenombrar(nombreTablero, pos);
							break;

						case 2:
							DialogoBorrar(nombreTablero, pos);
							break;

						default:
							dialog.cancel();
					}
				}
			});
			builder.show();	
			return true;
		}
	}
}

package es.velrabex.verbo;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * List screen over the board files held by ListaTableros, each folder before its boards. Picking a
 * board ends it with RESULT_OK and the file's absolute path under Utilidades.extraTablero.
 */
public class AbrirArchivo extends ListActivity
							implements SwipeRefreshLayout.OnRefreshListener
{
	SwipeRefreshLayout swipeRefreshLayout;

	ListaTableros miListaTablerosSing;
	ArrayList<File> listaArchivos = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abrir_tablero);
		setTitle(getResources().getString(R.string.abrir_tablero));

		swipeRefreshLayout = findViewById(R.id.swiperefresh);
		swipeRefreshLayout.setOnRefreshListener(this);

		setListAdapter(new ListaArchivosAdapter(this, android.R.layout.simple_list_item_1, listaArchivos));
		miListaTablerosSing = ListaTableros.getInstance(this);
		// cada actualización terminada redibuja la lista y oculta la barra de progreso
		miListaTablerosSing.setOnActualizacionCompletada(new ListaTableros.OnActualizacionCompletadaListener()
			{
				@Override
				public void onActualizacionCompletada()
				{
					muestraFicheros();
				}
			});
		swipeRefreshLayout.setRefreshing(miListaTablerosSing.getActualizando());
		muestraFicheros();
	}

	//vuelca la lista de tableros (null antes de la primera búsqueda) en el adaptador
	private void muestraFicheros() {
		ArrayList<File> tableros = miListaTablerosSing.getTableros(false);
		listaArchivos.clear();
		if (tableros != null)
			listaArchivos.addAll(tableros);
		((ListaArchivosAdapter) getListAdapter()).notifyDataSetChanged();
		swipeRefreshLayout.setRefreshing(miListaTablerosSing.getActualizando());
	}

	//click de un elemento de la lista: devuelve el tablero pulsado; las carpetas no hacen nada
	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id)
	{
		File archivo = listaArchivos.get(pos);
		if (!archivo.isDirectory())
		{
			Intent intent = new Intent();
			intent.putExtra(Utilidades.extraTablero, archivo.getAbsolutePath());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.abrir_tablero_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			//página web para conseguir tableros
			case R.id.accion_descargar:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.link_conseguir_tableros))));
				return true;

			//actualiza la lista de tableros
			case R.id.accion_actualizar:
				swipeRefreshLayout.setRefreshing(true);
				onRefresh();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRefresh()
	{
		miListaTablerosSing.actualizaTableros(this);
	}
}

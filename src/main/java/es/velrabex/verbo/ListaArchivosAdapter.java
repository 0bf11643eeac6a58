/*
 * Builds one list row per File: a folder becomes a gray strip with white text showing its full
 * path, while any other file is inflated from the fila_lista layout with its name and
 * last-modified date in Spanish. The two kinds of row look different, so a list that mixes them
 * shows each folder as a header for the files after it.
 */
package es.velrabex.verbo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ListaArchivosAdapter extends ArrayAdapter<File>{

	Context contexto;
	
	public ListaArchivosAdapter(Context context, int resource, List<File> objects){
		super(context, resource, objects);
		contexto = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// This placeholder is replaced in both branches; convertView is never reused, so every
		// call builds a fresh row.
		View item = new View(contexto);
		File archivo = getItem(position);
	
		
		if(archivo.isDirectory()){
			item = new TextView(contexto);
			((TextView)item).setBackgroundColor(Color.GRAY);
			((TextView)item).setTextColor(Color.WHITE);
			((TextView)item).setText(archivo.getAbsolutePath());

			// getDimension returns pixels as a float; the cast drops the fraction.
			int margenHor = (int)contexto.getResources().getDimension(R.dimen.dir_margen_horizontal);
			int margenVer = (int)contexto.getResources().getDimension(R.dimen.dir_margen_vertical);
			((TextView)item).setPadding(margenHor, margenVer, margenHor, margenVer);
			
		}
		else{
			item = LayoutInflater.from(contexto).inflate(R.layout.fila_lista, null);
			
			((TextView) item.findViewById(R.id.tvNombre)).setText(archivo.getName());
			TextView fecha = item.findViewById(R.id.tvComentario);
			
			// lastModified gives milliseconds since the epoch, and 0 if the file cannot be read.
			Date unaFecha = new Date(archivo.lastModified());
			
			// Quoted 'de' is literal text, and MMMM with the Spanish locale yields the full month
			// name.
			SimpleDateFormat diaFormateado = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", new Locale("es", "ES"));
			
			String fechaFormateada = diaFormateado.format(unaFecha);
			
			fecha.setText(fechaFormateada);
		}
		
		return item;
	}
}

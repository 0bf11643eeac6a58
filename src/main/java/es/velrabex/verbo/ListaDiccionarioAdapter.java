/*
 * Lists the given words, each row with a delete button that removes its word from the list passed
 * to the constructor and redraws.
 */
package es.velrabex.verbo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListaDiccionarioAdapter extends BaseAdapter implements ListAdapter {
	
	private ArrayList<String> listaPalabras = new ArrayList<String>();
	private Context contexto;

	public ListaDiccionarioAdapter(Context contexto, ArrayList<String> list) {
		listaPalabras = list;
		this.contexto = contexto;
	}

	@Override
	public int getCount() {
		return listaPalabras.size();
	}

	@Override
	public Object getItem(int pos) {
		return listaPalabras.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Every row reports id 0, so ids can't tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View view;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.fila_diccionario, null);
		}
		else
			view = convertView;

		ImageButton boton = view.findViewById(R.id.borrar);
                
		TextView tvPalabra = view.findViewById(R.id.tv_palabra);
		tvPalabra.setText(listaPalabras.get(position));
		
		// The listener is set again on each bind, so a recycled row deletes its current position;
		// pressing row 2 of [a, b, c] removes c and leaves two rows.
		boton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				listaPalabras.remove(position);
				notifyDataSetChanged();
			}
		});

		return view;
	}
}

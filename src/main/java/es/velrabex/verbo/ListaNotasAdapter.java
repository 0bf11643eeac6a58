/*
 * Shows each Nota through its toString in a row with a delete button. Rows read the list given to
 * the constructor, while a delete asks Principal to remove the note by position, and
 * notifyDataSetChanged then redraws from that list.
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

/**
 * Adapter over Principal's own list of notes. A delete goes through Principal.removeNotaUsuario, which
 * also renumbers the pictures of the later notes.
 */
public class ListaNotasAdapter extends BaseAdapter implements ListAdapter {
	
	private ArrayList<Nota> listaNotas = new ArrayList<Nota>();
	private Context contexto;

	public ListaNotasAdapter(Context contexto, ArrayList<Nota> list) {
		listaNotas = list;
		this.contexto = contexto;
	}

	@Override
	public int getCount() {
		return listaNotas.size();
	}

	@Override
	public Object getItem(int pos) {
		return listaNotas.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Every row reports id 0, so ids can't tell notes apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View view;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.fila_nota, null);
		}
		else
			view = convertView;

		ImageButton boton = view.findViewById(R.id.borrar);
                
		TextView tvNota = view.findViewById(R.id.tv_nota);
		tvNota.setText(listaNotas.get(position).toString());
		
		// The listener is set again on each bind, so a recycled row passes its current position.
		// The redraw shows the removal only if Principal changed the same list this adapter holds.
		boton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Principal.removeNotaUsuario(position);
				notifyDataSetChanged();
			}
		});

		return view;
	}
}

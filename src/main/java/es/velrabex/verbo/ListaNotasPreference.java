package es.velrabex.verbo;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Dialog that lists the user's notes with a delete button per row. When the dialog closes, the
 * edited list is handed to the listener.
 */
public class ListaNotasPreference extends DialogPreference {

	/*** Variables de la clase ***/
	
	private Context contexto;
	// Listener para el evento de completar las notas y volver a la principal.
	private OnListaNotasComplListener listenerNotas;
	
	private ListView listaNotas;
	private ArrayList<Nota> notas;

	/*** Constructor ***/
	
	public ListaNotasPreference(Context contexto, AttributeSet attrs){
		super(contexto, attrs);
		this.contexto = contexto;
		
		setDialogLayoutResource(R.layout.notas_usuario);
		// A null text removes the positive button. The list is passed on close whatever positivo
		// is.
		setPositiveButtonText(null);
		// El icono del dialog se pone a null para evitar que aparezca su icono predefinido.
		setDialogIcon(null);
	}	
	
	/*** Métodos ***/
	
	public interface OnListaNotasComplListener{
        public void onListaNotasCompl(ArrayList<Nota> notas);
    }

    protected void onBindDialogView(View view){
    	super.onBindDialogView(view);
    	
	    // The adapter edits this list in place.
	    notas = Principal.getNotasUsuario();
    	
	    listaNotas = view.findViewById(R.id.lista_notas);
	        
        // Asigno el adapter que contendrá las notas del usuario al listview.
        ListaNotasAdapter adapter = new ListaNotasAdapter(contexto, notas);
        listaNotas.setAdapter(adapter);        
    	 
    }
	
	/**
	 * setOnListaNotasCompl must have been called before the dialog closes, because listenerNotas
	 * is used without a null check.
	 */
	protected void onDialogClosed(boolean positivo) {
    	// Paso la lista de notas al listener.
		listenerNotas.onListaNotasCompl(notas);
    	super.onDialogClosed(positivo);
	}

	/*** Setters & Getters ***/
	
	public void setOnListaNotasCompl(OnListaNotasComplListener listener){
		listenerNotas = listener;
	}

}

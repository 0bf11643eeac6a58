package es.velrabex.verbo;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Dialog for editing the user's dictionary words. Words can be added with the text field and
 * removed per row, and the list is handed to the listener on close.
 */
public class ListaPalabrasDicPreference extends DialogPreference {

	private Context contexto;
	private OnListaDiccionarioComplListener listenerDic;
	
	private ImageButton botonAdd;
	private EditText etNuevaPal;
	
	private ListView listaPalabras;
	private ArrayList<String> palabras;
	
	public ListaPalabrasDicPreference(Context contexto, AttributeSet attrs){
		super(contexto, attrs);
		this.contexto = contexto;
		
		setDialogLayoutResource(R.layout.palabras_diccionario);
		setPositiveButtonText(null);
		
		// El icono del dialog se pone a null para evitar que aparezca su icono predefinido.
		setDialogIcon(null);
	}
	
	public interface OnListaDiccionarioComplListener{
        public void onListaDiccionarioCompl(ArrayList<String> palabras);
    }

    protected void onBindDialogView(View view){
    	super.onBindDialogView(view);
    	 
        // Both the adapter and addPalabra modify this list in place.
        palabras = Principal.misPreferencias.getPalabDicUsuario();
        
        ListaDiccionarioAdapter adapter = new ListaDiccionarioAdapter(contexto, palabras);
        
        listaPalabras = view.findViewById(R.id.lista_palabras);
        listaPalabras.setAdapter(adapter);
        
        botonAdd = view.findViewById(R.id.boton_anadir_pal);
        etNuevaPal = view.findViewById(R.id.et_nueva_palabra);
             
        // Encargadado de escuchar los clics de botonAdd
        botonAdd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String nuevaPal = etNuevaPal.getText().toString();
				
				// The same message is shown for every rejection, including an empty field.
				if (!addPalabra(nuevaPal)){
					Toast.makeText(contexto, contexto.getResources().getString(R.string.ya_esta_diccionario), Toast.LENGTH_LONG).show();
				}
			}
			
			
		});
    	 
    }
    
    /**
     * Returns false when the text is empty or already in the system or user dictionary. The text
     * is checked as typed with no trimming, so " " counts as a word. On success the word is
     * appended, the list is refreshed and the field is cleared.
     */
    private boolean addPalabra(String nuevaPal){
    	
    	boolean resultado = true;
    	
		if (nuevaPal.length() == 0 ||  // La palabra es vacia.
			Principal.getDiccionario().contiene(nuevaPal) || // El diccionario general del sistema ya contiene la palabra.
			Principal.misPreferencias.esPalabDiccionario(nuevaPal)) { // El diccionario del usuario ya contiene la palabra.
			
			resultado = false;
		}
		else{
			palabras.add(nuevaPal);
			((ListaDiccionarioAdapter)listaPalabras.getAdapter()).notifyDataSetChanged();
			etNuevaPal.setText("");	
		}
		
		return resultado;
    }
    
    /**
     * setOnListaDiccionarioCompl must have been called before the dialog closes, because
     * listenerDic is used without a null check. The list is passed whatever positivo is.
     */
    protected void onDialogClosed(boolean positivo) {
    	// Paso la lista de palabras de diccionario al settings.
		listenerDic.onListaDiccionarioCompl(palabras);
    	super.onDialogClosed(positivo);
	}

	/*** Setters & Getters ***/
	
	public void setOnListaDiccionarioCompl(OnListaDiccionarioComplListener listener){
		listenerDic = listener;
	}
}

/*
 * Shows a list preference whose stored value, a color string, is drawn as a swatch beside the
 * title. Its dialog lists each entry name next to a swatch of the entry value at the same
 * position. The checked row is kept in mClickedDialogEntryIndex: it is set from the stored value
 * when the dialog opens and moved by row clicks. It is saved through the change listener only when
 * the dialog closes with a positive result.
 */
package es.velrabex.verbo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ListaColoresPreference extends ListPreference{

	/**
	 * Row of the current choice; -1 when the stored value is not among the entry values, so no row
	 * is checked and nothing is saved.
	 */
	private int mClickedDialogEntryIndex;
	/**
	 * Swatch beside the title; it stays null until onCreateView finds a ViewGroup parent for the
	 * title.
	 */
	private ImageView iVColorBarrido;
	
    public ListaColoresPreference(Context contexto){
        super(contexto);
    }

    public ListaColoresPreference(Context contexto, AttributeSet attrs){
        super(contexto, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent){

		View layout = super.onCreateView(parent);
		
		// The swatch is inflated into the title's parent so it shares the title's row; without a
		// title or a ViewGroup parent no swatch is added.
		View widgetFrameView = layout.findViewById(android.R.id.title);
		if (widgetFrameView != null) {
			ViewParent widgetFrameParent = widgetFrameView.getParent();
			if (widgetFrameParent instanceof ViewGroup) {
			
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View widgetHolderView = null;
				// Inflating with a root attaches the layout and returns that root, so the lookup
				// below searches the whole parent.
				widgetHolderView = inflater.inflate(R.layout.lista_color_preference, (ViewGroup) widgetFrameParent);
				iVColorBarrido = widgetHolderView.findViewById(R.id.color_barrido);
				// The stored value must be a string Color.parseColor accepts, such as "#FF0000";
				// any other string makes parsing throw.
				iVColorBarrido.setBackgroundColor(Color.parseColor(this.getValue()));

			}
		}
		return layout;

    }
    
    @Override  
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {  
        CharSequence[] entries = getEntries();  
        CharSequence[] entryValues = getEntryValues();  
       
      
        // Without both arrays no colored rows can be built, so the default list dialog is used.
        if (entries == null || entryValues == null) {  
            super.onPrepareDialogBuilder(builder);  
            return;  
        }  
       
        mClickedDialogEntryIndex = findIndexOfValue(getValue());  
        
		// Position i of these names pairs with position i of the entry values that the adapter
		// reads as colors, so both arrays need the same length.
		CharSequence[] arr = getEntries(); 
		ArrayList<String> sList = new ArrayList<String>();
		for(int i = 0; i < arr.length; i++){
		    sList.add(arr[i].toString()); 
		}
        
        final ListaColoresAdapter adapter = new ListaColoresAdapter(getContext(), R.layout.fila_color, sList);
        
        // A click only moves the check mark and redraws the rows; the value is written in
        // onDialogClosed.
        builder.setSingleChoiceItems(adapter, mClickedDialogEntryIndex, new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
                mClickedDialogEntryIndex = which; 
                adapter.notifyDataSetChanged();
              
            }  
        });  
       
    }   
      
    @Override  
    protected void onDialogClosed(boolean positiveResult) {  
        super.onDialogClosed(positiveResult);  
       
        CharSequence[] entryValues = getEntryValues();  
       
        if (positiveResult && mClickedDialogEntryIndex >= 0&&entryValues!=null) {//Podría ser -1 si el valor no está en la lista  
            String value = entryValues[mClickedDialogEntryIndex].toString();  
              
            //Si la devolución de callChangeListener es positiva entonces el nuevo valor se salva por setValue.  
            //Esto se produce despues de salir del dialogo  
            if (callChangeListener(value)) setValue(value);  

        }  
          
    }  
      
    
    /**
     * onCreateView must have run first, because that is where iVColorBarrido is assigned.
     */
    public void setColorPreference(int color){
    	iVColorBarrido.setBackgroundColor(color);
    }
    
    /**
     * Each row pairs an entry name with its color, and the enclosing preference's
     * mClickedDialogEntryIndex decides which row is checked.
     */
    public class ListaColoresAdapter extends ArrayAdapter<String> {  
    	  
        private Context contexto;  
        private List<String> nombreColores;
        private CharSequence[] colores;
      
        public ListaColoresAdapter(Context context, int resourceId,List<String> nombres) {  
            super(context, resourceId, nombres);  
            
            contexto = context;  
            nombreColores=nombres;
            
            colores = ListaColoresPreference.this.getEntryValues();
        }  
      
        @Override  
        public View getView(final int posicion, View view, ViewGroup parent) {  
      
            // Si no hay vista reutilizable se infla el layout de la fila  
            if (view == null) {  
                LayoutInflater m_inflater = (LayoutInflater) contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
                view = m_inflater.inflate(R.layout.fila_color, null);  
            }  

            // Set item text  
            final CheckedTextView texto;  
            texto=view.findViewById(R.id.texto);
            texto.setText(nombreColores.get(posicion));  
            
            ImageView colorFoto = view.findViewById(R.id.img);  
            
            colorFoto.setBackgroundColor(Color.parseColor((String) colores[posicion]));  
            
            // Highlight the selected list item  
            if (posicion == mClickedDialogEntryIndex) {  
            	// Both branches set the state, so a recycled row never keeps another row's check
            	// mark.
            	texto.setChecked(true);
            } else {  
            	texto.setChecked(false);
            }  
      
            return view;  
        }     
     
    }    
    
}

/*
 * Shows a float preference as a SeekBar placed beside the row title, with the value printed to a
 * fixed number of decimals. Because SeekBar works in ints, a value maps to progress as (value −
 * min) × 10^decimales; with min 0.5 and decimales 1, the value 1.5 gives progress 10. onBindView
 * wires the bar and shows the stored value. onProgressChanged turns progress back into a value,
 * and setValue clamps it to [min, max] and persists it once the change listener accepts it.
 * Without persistence, SavedState carries the value across recreation.
 */
package es.velrabex.verbo;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Clase que crea un elemento en el menú de preferencias con una barra de desplazamiento digital
 * para definir un valor de tipo float.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    Float valor;
    private SeekBar mSeekBar;
    private TextView mValorSeekBar;
    private float factor;
    private float min;
    private float max;
    private int decimales;
    private float defecto;

    public SeekBarPreference(Context contexto, AttributeSet attributeSet) {
        super(contexto, attributeSet);
        // One decimal is used when the decimales attribute is absent.
        decimales = 1;
        TypedValue outValue = new TypedValue();
        // The initial and fallback value comes from the dimension resource pref_velocidad_voz_def,
        // whatever key this preference has.
        contexto.getResources().getValue(R.dimen.pref_velocidad_voz_def, outValue, true);
        defecto = outValue.getFloat();
        valor = defecto;
        
    	TypedArray sb = contexto.getTheme().obtainStyledAttributes( attributeSet, R.styleable.SeekBarPreference, 0, 0);
        // Missing bounds become 0.
        max = sb.getFloat(R.styleable.SeekBarPreference_maximo, 0);
        min = sb.getFloat(R.styleable.SeekBarPreference_minimo, 0);
        decimales = sb.getInteger(R.styleable.SeekBarPreference_decimales, decimales);
        // The factor scales floats to integer steps: decimales 2 gives 100, so each progress step
        // is 0.01.
        factor = (float) Math.pow(10,decimales);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        View titulo = view.findViewById(android.R.id.title);
        // The bar layout is inflated into the title's parent, inside the standard row; if no title
        // view is found, the row is returned without a bar.
        if (titulo != null) {
            final ViewParent p = titulo.getParent();
            if (p instanceof ViewGroup) {
                final LayoutInflater inflador = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflador.inflate(R.layout.seek_bar_preference, (ViewGroup)p);
            }
        }
        return view;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        mSeekBar = view.findViewById(R.id.seek_bar);
        mValorSeekBar = view.findViewById(R.id.pref_seek_bar);
        mSeekBar.setOnSeekBarChangeListener(this);
        if (valor!=null){
        	persistFloat(valor);
        }
        // A null valor throws on unboxing here, and the exception is swallowed, leaving the bar
        // and label as they were.
        try {
        	escribeValor(valor);
        	int progreso = (int)((valor - min) * factor);
        	mSeekBar.setProgress(progreso);
        	int maximo = (int) ((max - min) * factor);
        	mSeekBar.setMax(maximo);
        } catch (Exception ignorar) {
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // This reverses the mapping: with min 0.5 and factor 10, progress 10 gives 1.5.
        float newValue = progress/factor + min;
        if (setValue(newValue)){
        	// After an accepted change, the thumb is set again from the value actually stored.
        	seekBar.setProgress((int)((valor - min) * factor));
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // The row is redrawn once, when dragging ends, rather than on each step.
        notifyChanged();  
    }

    public Float getValue() {
        return valor;
    }

    public boolean setValue(Float value) {
    	float nuevoValor = value;
    	// Out-of-range input is clamped: with max 2.0, a value of 3.1 is stored as 2.0.
    	if (value>max) {
    		nuevoValor = max;
    	} else if(value<min){
    		nuevoValor = min;
    	}
    	
    	// When the listener rejects the change, nothing is stored and false is returned, so the
    	// caller leaves the thumb alone.
    	if (callChangeListener(nuevoValor)) {
    		valor = nuevoValor;
    		escribeValor(nuevoValor);
    		persistFloat(valor);
    		return true;
    	}
    	return false;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
        	valor = getPersistedFloat(defecto);
        }
        else {
        	// This cast holds because onGetDefaultValue returns a Float.
        	valor = (Float)defaultValue;
            persistFloat(valor);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
    	// Falls back to defecto when the XML gives no default.
    	return a.getFloat(index, defecto);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persisted value is reloaded from storage, so only the base state needs saving.
        if (isPersistent()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = valor;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState)state;
        super.onRestoreInstanceState(myState.getSuperState());
        valor = myState.value;
        // Redraws the row (through onBindView) only if it is shown.
        notifyChanged();
    }

    private static class SavedState extends Preference.BaseSavedState {
        Float value;
        
        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            value = source.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(value);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };
    }
    
	private void escribeValor(float val){
		// The pattern is built from decimales, so 1 gives "%.1f" and 1.25 prints as 1.3;
		// String.format uses the default locale, so the separator may be a comma.
		mValorSeekBar.setText(String.format("%." + decimales + "f", val));
	}
}

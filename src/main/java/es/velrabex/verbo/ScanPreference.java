/*
 * Stores a key code as an integer preference that is picked by pressing a key in a dialog rather
 * than typed. The dialog's ScanView is handed this preference in onBindDialogView and reports the
 * captured key through setTecla, which records it, marks the scan as done and dismisses the
 * dialog. onDialogClosed then persists the key if the change listener accepts it. When the
 * preference does not persist, the value survives recreation in a SavedState parcel instead.
 */
package es.velrabex.verbo;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

public class ScanPreference extends DialogPreference {
    private int DEFAULT_VALUE;
    int tecla;
    int nuevaTecla;
    boolean scan;
    ScanView scanV;
    Context contexto;
    
    public ScanPreference(Context contexto, AttributeSet attrs) {
        super(contexto, attrs);
    	this.contexto = contexto;
        // The fallback default is read from the raw android:defaultValue attribute and is 0 when
        // that attribute is absent.
        DEFAULT_VALUE = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        this.tecla = DEFAULT_VALUE;
        this.scan=false;

        setDialogLayoutResource(R.layout.tecla_scan_dialog);
        // There is no positive button, so a new value can only come from scanning a key, never
        // from confirming the dialog.
        setPositiveButtonText(null);        
        setDialogIcon(null);
    }

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		scanV=view.findViewById(R.id.sv_tecla_scan);
		scanV.setScanPreference(this);
	}

	protected void setTecla(int tecla){
		this.nuevaTecla = tecla;
		scan=true;
		getDialog().dismiss();
	}
	
	
	@Override
	protected void onDialogClosed(boolean positivo) {
		// A close with no key captured (cancel or back) leaves scan false, so tecla keeps its old
		// value.
		if (scan && callChangeListener(nuevaTecla)) {
			tecla = nuevaTecla;
			persistInt(tecla);
		}

		// The base class is given scan instead of the button result, so it treats the dialog as
		// confirmed only when a key was captured.
		super.onDialogClosed(scan);
	}

	public Integer getValue() {
        return this.tecla;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            this.tecla = getPersistedInt(DEFAULT_VALUE);
        }
        else {
        	// This cast holds because onGetDefaultValue returns an Integer.
        	this.tecla = (Integer)defaultValue;
            persistInt(this.tecla);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, DEFAULT_VALUE);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persisted value is reloaded from storage, so only the base state needs saving.
        if (isPersistent()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = this.tecla;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any other state type was saved by the base class alone and is passed back to it
        // unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState)state;
        super.onRestoreInstanceState(myState.getSuperState());        
        this.tecla = myState.value;
    }

    private static class SavedState extends Preference.BaseSavedState {
        int value;
        
        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };
    }
}

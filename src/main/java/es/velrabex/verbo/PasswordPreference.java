package es.velrabex.verbo;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

/**
 * Text preference edited in a password layout, with a checkbox that shows or hides the typed text.
 */
public class PasswordPreference extends EditTextPreference {
	private EditText eT;
	private CheckBox cB;
	String defaultValue;

	public PasswordPreference(Context context) {
		this(context, null);
	}

	public PasswordPreference(Context contexto, AttributeSet attrs) {
		super(contexto, attrs);
		setDialogLayoutResource(R.layout.password);
	}
	
	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		eT = view.findViewById(R.id.et_password);
		cB = view.findViewById(R.id.cb_password);
		// defaultValue comes from onGetDefaultValue and is used when nothing has been stored yet.
		String persistedString = getPersistedString(defaultValue);
		eT.setText(persistedString);
		// muestra u oculta la contraseña según la casilla
		cB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked == true) {
					eT.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					eT.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
	}

	// EditTextPreference shows the keyboard through its own field (API 30+), so that field must sit in the dialog
	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		editText.setVisibility(View.GONE);
		((android.view.ViewGroup) dialogView).addView(editText);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The raw default string is kept because the dialog binding needs it later.
		defaultValue = a.getString(index);
		return super.onGetDefaultValue(a, index);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The text is typed in eT, not in EditTextPreference's own hidden field, so the superclass
		// takes no value here.
		super.onDialogClosed(false);
		// Only a confirmed dialog that the change listener accepts stores the edited text.
		// Cancelling keeps the previous value.
		if (positiveResult) {
			String newValue = eT.getText().toString();
			if (callChangeListener(newValue)) {
				setText(newValue);
				persistString(newValue);
			}
		}
	}

}

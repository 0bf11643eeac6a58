/*
 * Preference whose dialog reports its closing to one optional listener, with positiveResult true
 * when the dialog was confirmed.
 */
package es.velrabex.verbo;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * DialogPreference que avisa a un listener cuando se cierra el diálogo
 *
 */

public class MiPreferenceDialog extends DialogPreference implements DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener {


	public MiPreferenceDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public interface OnClosedListener {

		public void onClosed(boolean positiveResult);

	}
	private OnClosedListener mOnClosedListener;

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The listener is called before the superclass handling. With no listener set, only the
		// default handling runs.
		if (mOnClosedListener != null)
			mOnClosedListener.onClosed(positiveResult);
		super.onDialogClosed(positiveResult);
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}
}

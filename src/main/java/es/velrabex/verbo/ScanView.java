package es.velrabex.verbo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

/**
 * View of the tecla_scan_dialog layout: it takes the focus and hands the code of the first key the
 * user presses to its ScanPreference.
 */
public class ScanView extends View {

	private ScanPreference scanPreference;

	public ScanView(Context contexto, AttributeSet attrs) {
		super(contexto, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setScanPreference(ScanPreference scanPreference) {
		this.scanPreference = scanPreference;
		requestFocus();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		scanPreference.setTecla(keyCode);
		return true;
	}
}

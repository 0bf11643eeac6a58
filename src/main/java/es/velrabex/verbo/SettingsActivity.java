package es.velrabex.verbo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.List;

/**
 * Actividad para trabajar con las opciones de configuracion de la aplicacion. Es el contenedor de los
 * fragmentos con las opciones de configuracion de Verbo.
 */
public class SettingsActivity extends PreferenceActivity {
	/**
	 * The headers activity, recorded when it launches a fragment activity, so that revocar()
	 * called from the second activity can close both.
	 */
	private static SettingsActivity actPrincipal;
	private String archivoUsuario;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// User file name from the default preferences, or "" when none is stored.
		archivoUsuario = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_usuario_selec), "");
	}
	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.layout.preference_headers, target);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the headers on each return, so they show changes made in fragments.
		this.invalidateHeaders();
	}
	
	@Override
	public void onBackPressed() {
		// The result is set first: finish, which back may call, hands over the result set by then.
		Intent intent = new Intent();
		this.setResult(Activity.RESULT_OK, intent);
		super.onBackPressed();
	}
	public void revocar(){		
		// From a fragment activity, both activities finish and the headers one returns
		// RESULT_REVOCAR. Otherwise this activity returns it itself.
		if (actPrincipal!=null && actPrincipal!=this){
			finish();
			Intent intent = new Intent();
			actPrincipal.setResult(Principal.RESULT_REVOCAR, intent);
			actPrincipal.finish();
		}else{
			Intent intent = new Intent();
			this.setResult(Principal.RESULT_REVOCAR, intent);
			finish();
		}		
	}
	@Override
	public Intent onBuildStartFragmentIntent(String fragmentName,Bundle args, int titleRes, int shortTitleRes) {
		actPrincipal=this;
		return super.onBuildStartFragmentIntent(fragmentName, args, titleRes, shortTitleRes);
	}
	public void setArchivoUsuario(String nuevoUsuario){
		this.archivoUsuario = nuevoUsuario;
	}
	public String getArchivoUsuario(){
		return this.archivoUsuario;
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		if (SettingsFragment.class.getName().equals(fragmentName)){
			return true;
		}
		return false;
	}

}

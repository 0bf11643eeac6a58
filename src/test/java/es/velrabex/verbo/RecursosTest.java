/*
 * Two Robolectric tests build real app screens from the app's resources and check them through
 * their views. One sets up the Login activity and switches it from sign-in to account creation by
 * clicking its link text. The same test then shows the voice notice dialog and closes it with its
 * accept button. The other opens SettingsActivity directly on one SettingsFragment page, with
 * headers off and the page key passed as a fragment argument, and reads the summaries that page
 * shows.
 */
package es.velrabex.verbo;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** One screen of each kind opens from the resources through the app's own code: an activity, a dialog, a settings page. */
@RunWith(AppTestRunner.class)
public class RecursosTest {
	@Test
	public void loginYSuDialogoDeVoz() {
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// views exist and show their first state.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		Button entrar = login.findViewById(R.id.bt_entrar);
		assertEquals(login.getString(R.string.entrar), entrar.getText().toString()); // the mode token
		assertEquals(View.GONE, login.findViewById(R.id.ti_confirm_contras).getVisibility());
		// Clicking the link text switches the mode: the button label changes to create-account,
		// and the password confirmation field goes from GONE to VISIBLE.
		login.findViewById(R.id.tv_crea_una).performClick();
		assertEquals(login.getString(R.string.crear_cuenta), entrar.getText().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.ti_confirm_contras).getVisibility());

		Utilidades.dialogoAvisoVoz(login);
		// The Robolectric shadow keeps the latest dialog shown, which here is the one
		// dialogoAvisoVoz just opened.
		Dialog aviso = ShadowDialog.getLatestDialog();
		assertTrue(aviso.isShowing());
		aviso.findViewById(R.id.bt_aceptar).performClick();
		assertFalse(aviso.isShowing());
	}

	@Test
	public void paginaGeneralDeAjustes() {
		Context c = RuntimeEnvironment.getApplication();
		Principal.misPreferencias = new Preferencias(c);
		Bundle args = new Bundle();
		args.putString("claveFragment", c.getString(R.string.pref_general_lay));
		Intent i = new Intent(c, SettingsActivity.class).putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
		SettingsActivity ajustes = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
		// With EXTRA_NO_HEADERS set, the activity shows only the fragment named in
		// EXTRA_SHOW_FRAGMENT, so the first fragment is that settings page.
		PreferenceFragment pagina = (PreferenceFragment) ajustes.getFragmentManager().getFragments().get(0);
		assertEquals("Español", pagina.findPreference(c.getString(R.string.pref_idioma_apli)).getSummary().toString());
		assertEquals(c.getString(R.string.tablero_no_seleccionado),
				pagina.findPreference(c.getString(R.string.pref_nom_tablero_inicio)).getSummary().toString());
		assertNotNull(pagina.findPreference(c.getString(R.string.pref_lanza_verbo_inicio)));
	}
}

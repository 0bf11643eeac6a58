/*
 * Runs Login's flows against a local licence server, started fresh for each test and closed after
 * it. Principal starts without a licence, and its check starts Login for a result. abreLogin then
 * points the proxy at the local server through Login's gear dialog, so each request lands there
 * and is recorded in servidor.peticiones. Network work runs on background threads, so espera keeps
 * idling the main looper until the expected dialog or toast appears. Helpers fill the form, sign
 * up, log in and press dialog buttons, and the tests assert what was asked of the server and which
 * activities the app started.
 */
package es.velrabex.verbo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorLicencias;

/**
 * Login's jobs, run from the app's start with no licence. The licence web server is the stand-in
 * (stubs/servidor), reached through the proxy set in Login's gear dialog; it always refuses a licence.
 */
@RunWith(AppTestRunner.class)
public class LoginTest {
	/**
	 * The one account the tests use; the password contains a space.
	 */
	private static final String CORREO = "ana@correo.es", CONTRAS = "clave 1";
	private ServidorLicencias servidor;
	/**
	 * Set by each test's start; inicia and assertNavegador read the activities it started.
	 */
	private Principal principal;

	@Before
	public void arrancaServidor() throws Exception {
		servidor = new ServidorLicencias();
	}

	@After
	public void paraServidor() throws Exception {
		servidor.cierra();
	}

	@Test
	public void sinLicenciaLaComprobacionAbreLogin() {
		concedePermisos();
		principal = Robolectric.buildActivity(Principal.class).setup().get();
		// The licence check shows a progress dialog with its message while it runs.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
				&& principal.getString(R.string.comprobando_licencia).equals(shadowOf((ProgressDialog) d).getMessage().toString())));
		// With no licence, Login is started for a result under ACTIVITY_LOGIN.
		assertEquals(Principal.ACTIVITY_LOGIN, shadowOf(principal).getNextStartedActivityForResult().requestCode);
	}

	/** Storage already allowed: the start asks only for the phone's state and, once it is granted, goes on to the licence check. */
	@Test
	public void conLosPermisosQueFaltabanConcedidosSigue() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		principal = Robolectric.buildActivity(Principal.class).setup().get();
		// The start first shows a notice; its accept button is what leads to the permission
		// request.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_aceptar).performClick();
		ShadowActivity.PermissionsRequest pedido = shadowOf(principal).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE }, pedido.requestedPermissions);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Robolectric does not answer permission requests, so the result is delivered by hand; the
		// app must not quit after the grant.
		principal.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertFalse(principal.isFinishing());
		assertEquals(Principal.ACTIVITY_LOGIN, shadowOf(principal).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void entrarRechazaCampoVacioYContrasMalaYOfreceLicencia() {
		Login login = abreLogin();
		cierra(creaCuenta(login));
		// After sign-up, the count of requests so far; an empty field must be refused before
		// anything reaches the server.
		int enviadas = servidor.peticiones.size();
		entra(login, "", CONTRAS);
		assertEquals(login.getString(R.string.introduzca_correo), ShadowToast.getTextOfLatestToast());
		entra(login, CORREO, "");
		assertEquals(login.getString(R.string.introduzca_contras), ShadowToast.getTextOfLatestToast());
		assertEquals(enviadas, servidor.peticiones.size());
		// A wrong password is refused by the server, which shows as a toast.
		entra(login, CORREO, "otra");
		esperaAviso(login.getString(R.string.email_contras_incorrectos));
		AlertDialog dialogo = entraYEspera(login);
		assertEquals(login.getString(R.string.no_tienes_licencias_asociadas), texto(dialogo, R.id.tv_titulo));
		// With the right password and no licence, the dialog offers to buy, to try, to enter a
		// code and to cancel.
		for (int boton : new int[] {R.id.bt_comprar, R.id.bt_prueba, R.id.bt_codigo, R.id.bt_cancelar})
			assertTrue(dialogo.findViewById(boton).isShown());
	}

	@Test
	public void creaCuentaConConsentimientoYRechazaDireccionOcupada() {
		Login login = abreLogin();
		AlertDialog creada = creaCuenta(login);
		assertEquals(login.getString(R.string.cuenta_creada), texto(creada, R.id.tv_titulo));
		// The sign-up said yes to the contact question, so consent was sent.
		assertTrue(servidor.peticiones.stream().anyMatch(p -> p.contains("/accept_mailing.xml")));
		cierra(creada);
		// Signing up again with the same address is refused.
		rellena(login, CORREO, "otra", true);
		esperaAviso(login.getString(R.string.ya_existe_email));
	}

	@Test
	public void probar30DiasLaEvaluacionSeRechaza() {
		Login login = abreLogin();
		// The try button on the licence dialog first asks the server whether this device was used,
		// then shows a form.
		creaCuenta(login).findViewById(R.id.bt_prueba).performClick();
		espera(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_nombre) != null);
		AlertDialog formulario = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ultimaPeticion().contains("/check_machine_used.xml"));
		((EditText) formulario.findViewById(R.id.et_nombre)).setText("Ana");
		((EditText) formulario.findViewById(R.id.et_centro)).setText("Centro");
		((EditText) formulario.findViewById(R.id.et_respuesta)).setText("Web");
		((Spinner) formulario.findViewById(R.id.sp_perfil)).setSelection(1);
		// The form's accept button is enabled only once the fields and the profile are filled.
		espera(() -> formulario.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		pulsa(formulario, AlertDialog.BUTTON_POSITIVE);
		esperaAviso(login.getString(R.string.ya_existe_email));
		assertTrue(ultimaPeticion().contains("/create_eval_licence.xml"));
	}

	@Test
	public void codigoDeActivacionRechazado() {
		Login login = abreLogin();
		cierra(creaCuenta(login));
		// The code button opens a dialog that asks for the activation code.
		entraYEspera(login).findViewById(R.id.bt_codigo).performClick();
		AlertDialog pide = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) pide.findViewById(R.id.codAct)).setText("ABC123");
		pulsa(pide, AlertDialog.BUTTON_POSITIVE);
		esperaAviso(login.getString(R.string.codigo_activacion_no_valido));
		// The code entered goes to the server as the activation_code parameter.
		assertTrue(ultimaPeticion().contains("activation_code=ABC123"));
	}

	@Test
	public void enlacesIdiomaYSalir() {
		Login login = abreLogin();
		// Each link opens the browser with an address from the app's strings.
		login.findViewById(R.id.tv_condiciones_uso).performClick();
		assertNavegador(login.getString(R.string.link_condiciones));
		login.findViewById(R.id.tv_politica_privacidad).performClick();
		assertNavegador(login.getString(R.string.link_politica));
		// After "forgot my password", pressing the button with the address filled in opens the
		// recovery link for that address.
		login.findViewById(R.id.tv_no_recuerdo).performClick();
		rellena(login, CORREO, "", false);
		assertNavegador(login.getString(R.string.link_recuperar_contras, CORREO));
		// Buy on the licence dialog opens the purchase link for the account's address.
		creaCuenta(login).findViewById(R.id.bt_comprar).performClick();
		assertNavegador(login.getString(R.string.link_comprar_licencia, CORREO));

		// The texts start in Spanish.
		assertEquals("No recuerdo mi contraseña", ((TextView) login.findViewById(R.id.tv_no_recuerdo)).getText().toString());
		login.findViewById(R.id.iv_config).performClick();
		AlertDialog config = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) config.findViewById(R.id.sp_idioma)).setSelection(1);
		// Choosing the second language and accepting closes this Login and starts a new one.
		pulsa(config, AlertDialog.BUTTON_POSITIVE);
		assertTrue(login.isFinishing());
		// the new Login takes over Principal's request, so its answer goes to Principal
		assertNotEquals(0, shadowOf(principal).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		// The new Login is in en-GB, and its texts are in English.
		Login otro = (Login) inicia();
		assertEquals(Locale.forLanguageTag("en-GB"), otro.getResources().getConfiguration().locale);
		assertEquals("I forgot my password", ((TextView) otro.findViewById(R.id.tv_no_recuerdo)).getText().toString());

		// Back asks for confirmation; yes sets the result that Principal then receives by hand
		// under ACTIVITY_LOGIN.
		otro.onBackPressed();
		AlertDialog salir = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(otro.getString(R.string.seguro_que_desea_salir), shadowOf(salir).getMessage().toString());
		pulsa(salir, AlertDialog.BUTTON_POSITIVE);
		shadowOf(principal).callOnActivityResult(Principal.ACTIVITY_LOGIN, shadowOf(otro).getResultCode(), shadowOf(otro).getResultIntent());
		// Declining to log in closes the app.
		assertTrue(principal.isFinishing());
	}

	@Test
	public void revocarDesdeAjustesVuelveALogin() {
		abreLogin();
		Bundle args = new Bundle();
		// "claveFragment" picks the licence screen inside the settings fragment.
		args.putString("claveFragment", principal.getString(R.string.pref_licencia_lay));
		principal.startActivityForResult(new Intent(principal, SettingsActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args), Principal.ACTIVITY_PREFERENCIAS);
		SettingsActivity ajustes = (SettingsActivity) inicia();
		ajustes.findViewById(R.id.btn_revocar).performClick();
		pulsa(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Revoking calls the server and then closes Settings.
		espera(ajustes::isFinishing);
		assertTrue(ultimaPeticion().contains("/revoke_licence.xml"));
		shadowOf(principal).callOnActivityResult(Principal.ACTIVITY_PREFERENCIAS, shadowOf(ajustes).getResultCode(), shadowOf(ajustes).getResultIntent());
		// Principal's result handling starts Login again.
		assertTrue(inicia() instanceof Login);
	}

	@Test
	public void laComprobacionDeFondoPideLaListaYVuelveALogin() throws Exception {
		// A board is opened directly, so the app is running when the background check fires.
		ActivityController<Principal> app = TableroPrueba.abre(TableroPrueba.creaTablero("Verbo/Tableros/uno.verbo",
				"[File]\nformat_Version=1\n[Board]\nn_pages=1\n[Page1]\nn_rows=1\nn_cols=1\nn_cells=1\n[Page1Cell1]\ntext=uno\n", null));
		principal = app.get();
		while (shadowOf(principal).getNextStartedActivity() != null); // what the start asked for before the board
		// as Settings → General sets the proxy in the running app
		Principal.misPreferencias.setUsaProxy(true);
		Principal.misPreferencias.setIp("127.0.0.1");
		Principal.misPreferencias.setPuerto(servidor.port());
		// A new intent to the running activity triggers the check, which now goes through the
		// proxy.
		app.newIntent(new Intent(principal, Principal.class));
		espera(() -> shadowOf(principal).peekNextStartedActivity() != null);
		assertEquals(Login.class.getName(), shadowOf(principal).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The check logs in first, then asks for the list, and ends by starting Login.
		assertTrue(servidor.peticiones.get(0).contains("/login.xml"));
		assertTrue(servidor.peticiones.get(1).contains("/get_plugin_list.xml"));
	}

	/** Starts the app as the launcher does (no licence: its check opens Login) and points the proxy at the stand-in in Login's gear dialog. */
	private Login abreLogin() {
		concedePermisos();
		principal = Robolectric.buildActivity(Principal.class).setup().get();
		Login login = (Login) inicia();
		login.findViewById(R.id.iv_config).performClick();
		AlertDialog config = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) config.findViewById(R.id.cb_proxy)).setChecked(true);
		((EditText) config.findViewById(R.id.et_direccion)).setText("127.0.0.1");
		((EditText) config.findViewById(R.id.et_puerto)).setText(String.valueOf(servidor.port()));
		pulsa(config, AlertDialog.BUTTON_POSITIVE);
		// abreLogin sets the proxy only through Login's dialog, which stores it in the shared
		// preferences.
		assertTrue(Principal.misPreferencias.getUsaProxy()); // never a request to the names themselves
		return login;
	}

	/** Grants the permissions the app asks for at its first start, as the user would. */
	private static void concedePermisos() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
	}

	/** Runs the main looper until the condition holds (AsyncTasks work on their own threads), at most 10 s. */
	private static void espera(BooleanSupplier condicion) {
		// 500 rounds of 20 ms wait at most 10 s. The looper is idled before each check, so work
		// already posted is done first.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.getAsBoolean())
				return;
			LockSupport.parkNanos(20_000_000);
		}
		fail("condición no alcanzada");
	}

	/** Starts, as Android would, the activity the app asked for last. */
	private Activity inicia() {
		// Takes, and removes, the next intent queued on Principal's shadow.
		Intent pedido = shadowOf(principal).getNextStartedActivity();
		try {
			// The class is found by the intent's component name, and setup runs the activity to
			// resumed.
			return Robolectric.buildActivity(Class.forName(pedido.getComponent().getClassName()).asSubclass(Activity.class), pedido).setup().get();
		} catch (ClassNotFoundException e) {
			// An unknown class fails the test.
			throw new AssertionError(e);
		}
	}

	/** Fills Login's form (switching to sign-up first if asked) and presses its button. */
	private static void rellena(Login login, String correo, String contras, boolean nueva) {
		// Sign-up mode is chosen first, when asked. The confirmation field is filled in every
		// mode, so login mode simply leaves it unused.
		if (nueva)
			login.findViewById(R.id.tv_crea_una).performClick();
		((EditText) login.findViewById(R.id.et_usuario)).setText(correo);
		((EditText) login.findViewById(R.id.et_contras)).setText(contras);
		((EditText) login.findViewById(R.id.et_confirm_contras)).setText(contras);
		login.findViewById(R.id.bt_entrar).performClick();
	}

	private static void entra(Login login, String correo, String contras) {
		rellena(login, correo, contras, false);
	}

	/** Logs in with the account and waits for the licence dialog. */
	private static AlertDialog entraYEspera(Login login) {
		entra(login, CORREO, CONTRAS);
		return esperaDialogoLicencias();
	}

	/** Signs up, says yes to the contact question and returns the licence dialog that follows. */
	private static AlertDialog creaCuenta(Login login) {
		rellena(login, CORREO, CONTRAS, true);
		// Sign-up first asks whether the user wants to receive information; the wait lasts until
		// that question is the latest dialog.
		espera(() -> login.getString(R.string.recibir_info).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		pulsa(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// A new account has no licence, so the licence dialog follows.
		return esperaDialogoLicencias();
	}

	private static AlertDialog esperaDialogoLicencias() {
		// The licence dialog is recognised by its code button.
		espera(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_codigo) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a dialog button; AlertDialog runs its listener through the main looper. */
	private static void pulsa(AlertDialog dialogo, int boton) {
		dialogo.getButton(boton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void cierra(AlertDialog dialogo) {
		// The dialog's own cancel view is clicked, not an AlertDialog button, so no looper idle is
		// needed.
		dialogo.findViewById(R.id.bt_cancelar).performClick();
	}

	private static String texto(AlertDialog dialogo, int id) {
		return ((TextView) dialogo.findViewById(id)).getText().toString();
	}

	private static void esperaAviso(String aviso) {
		espera(() -> aviso.equals(ShadowToast.getTextOfLatestToast()));
	}

	private String ultimaPeticion() {
		// The most recent request; it fails if the server has had none.
		return servidor.peticiones.get(servidor.peticiones.size() - 1);
	}

	private void assertNavegador(String direccion) {
		// Consumes the next started intent, so successive calls check successive links.
		Intent i = shadowOf(principal).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse(direccion), i.getData());
	}
}

/*
 * Drives the app's settings flow under Robolectric: each test opens Principal on a one-cell board,
 * reaches a settings page through the Back menu, acts on one preference, and checks what
 * Principal, the stored user file or a newly built Preferencias reads back. The helpers share
 * static state. pagina stores the Settings intent, controller and activity, which cabecera, vuelve
 * and the tests then use, so pagina must run before any of them. espera drains the main looper
 * after each simulated tap, so posted work and dialogs settle before assertions. A KeyEvent shadow
 * supplies real key names.
 */
package es.velrabex.verbo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.preference.*;
import android.speech.tts.TextToSpeech;
import android.view.*;
import android.widget.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Main menu, each settings page as the user reaches it from the board, start at boot and exit. */
@RunWith(AppTestRunner.class)
@Config(shadows = AjustesTest.NombresDeTeclas.class)
public class AjustesTest {
	/** Robolectric lacks KeyEvent's native name lookup (keyCodeToString(62) gives "62"); Android gives KEYCODE_SPACE. */
	@Implements(KeyEvent.class)
	public static class NombresDeTeclas extends ShadowKeyEvent {
		/**
		 * Scans KEYCODE_ constants for one equal to the code, and substring(8) drops the eight
		 * characters of "KEYCODE_", so KEYCODE_A yields "A".
		 */
		@Implementation
		protected static String nativeKeyCodeToString(int codigo) throws Exception {
			// The constants are static, so getInt(null) reads them. The first field in reflection
			// order with that value wins.
			for (java.lang.reflect.Field f : KeyEvent.class.getFields())
				if (f.getName().startsWith("KEYCODE_") && f.getType() == int.class && f.getInt(null) == codigo)
					return f.getName().substring(8);
			// A code with no KEYCODE_ constant gets null.
			return null;
		}
	}

	/**
	 * INI-style board with one page, one row, one column and one cell whose text is "hola",
	 * carrying a single CmdSay command. abre writes it as t.verbo.
	 */
	static final String TABLERO = "[File]\nformat_Version=1\n[Board]\nn_pages=1\n[Page1]\nn_rows=1\nn_cols=1\nn_cells=1\n"
			+ "[Page1Cell1]\ntext=hola\nn_commands=1\n[Page1Cell1Command1]\ncommand=CmdSay\n";
	/**
	 * Set by pagina. vuelve needs this exact intent to answer Principal's request.
	 */
	static Intent ajustesPedidos;
	static SettingsActivity ajustes;
	static ActivityController<SettingsActivity> ajustesVida;

	/** Principal on a one-cell board; the static board list and notes of an earlier test are dropped, as in a new process. */
	static Principal abre() throws Exception {
		// Notes and the board-list singleton are static, so without this reset one test's state
		// would leak into the next.
		Principal.getNotasUsuario().clear();
		ReflectionHelpers.setStaticField(ListaTableros.class, "miListaSingleton", null);
		return TableroPrueba.abre(TableroPrueba.creaTablero("t.verbo", TABLERO, null)).get();
	}

	static void espera() {
		// Runs every task due on the main looper, so clicks that post work have finished before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
	static void atras(Activity a) {
		// Sends a full press, down then up, as a real Back key does.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		espera();
	}

	/** Back → Settings in the main menu → the header whose claveFragment extra is the page key. */
	static SettingsFragment pagina(Principal p, int clave) {
		// Back on the board opens the menu dialog kept in Principal.dialogo. Row 0 is Settings, as
		// atrasAbreElMenu checks.
		atras(p);
		shadowOf(Principal.dialogo).clickOnItem(0);
		// Settings is started for result, so its intent comes from Principal's for-result queue,
		// not the plain start queue.
		ajustesPedidos = pedido(p, SettingsActivity.class);
		ajustesVida = Robolectric.buildActivity(SettingsActivity.class, ajustesPedidos).setup();
		ajustes = ajustesVida.get();
		return cabecera(clave);
	}

	/** A tap on the header of that page in the open Settings. */
	static SettingsFragment cabecera(int clave) {
		// Headers match on their claveFragment argument, not on their title. If none matches,
		// nothing is clicked and get(0) returns whatever fragment is present.
		ListView cabeceras = ajustes.getListView();
		for (int i = 0; i < cabeceras.getCount(); i++)
			if (ajustes.getString(clave).equals(((PreferenceActivity.Header) cabeceras.getItemAtPosition(i)).fragmentArguments.getString("claveFragment")))
				shadowOf(cabeceras).performItemClick(i);
		espera();
		// Assumes the tapped page is the only fragment, or the first one, in the manager.
		return (SettingsFragment) ajustes.getFragmentManager().getFragments().get(0);
	}

	/** Settings ends with RESULT_OK (its Back) and Principal gets the result. */
	static void vuelve(Principal p) {
		// receiveResult pairs the result with the request by intent, so this must be the same
		// intent pedido returned.
		shadowOf(p).receiveResult(ajustesPedidos, Activity.RESULT_OK, new Intent());
		espera();
	}

	/** The next activity a started for result of class c (others, such as Login behind the licence, are skipped). */
	static Intent pedido(Activity a, Class<?> c) {
		ShadowActivity.IntentForResult i;
		// The queue is consumed: intents of other classes are discarded on the way. Null means
		// none of class c was left.
		while ((i = shadowOf(a).getNextStartedActivityForResult()) != null)
			if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(c.getName()))
				return i.intent;
		return null;
	}

	static Preference pref(PreferenceFragment f, int clave) {
		// Preference keys are resource strings, so the id is resolved through the fragment first.
		return f.findPreference(f.getString(clave));
	}
	static AlertDialog dialogo(PreferenceFragment f, int clave) {
		// getDialog is only non-null once the row has been tapped, so pulsa must come first.
		return (AlertDialog) ((DialogPreference) pref(f, clave)).getDialog();
	}

	/** A tap on the preference's row. */
	static void pulsa(PreferenceFragment f, int clave) {
		// Finds the row by identity with the Preference object and clicks it. Rows that are not
		// preferences never match.
		ListView lista = f.getView().findViewById(android.R.id.list);
		for (int i = 0; i < lista.getAdapter().getCount(); i++)
			if (lista.getAdapter().getItem(i) == pref(f, clave))
				lista.performItemClick(null, i, 0);
		espera();
	}

	static void elige(PreferenceFragment f, int clave, String valor) {
		pulsa(f, clave);
		// findIndexOfValue returns -1 for a value missing from the entries, so a wrong value
		// clicks no valid item.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(((ListPreference) pref(f, clave)).findIndexOfValue(valor));
		espera();
	}

	static void boton(AlertDialog d, int boton) {
		d.getButton(boton).performClick();
		espera();
	}

	static SharedPreferences usuario() { // the current user's settings file
		// The file name comes from misPreferencias, so this only works after abre has set it.
		return RuntimeEnvironment.getApplication().getSharedPreferences(Principal.misPreferencias.getArchivoUsuario(), Context.MODE_PRIVATE);
	}
	static String texto(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void atrasAbreElMenu() throws Exception {
		Principal p = abre();
		atras(p);
		ListView menu = Principal.dialogo.getListView();
		int[] filas = { R.string.preferencias, R.string.abrir_tablero, R.string.conseguir_tableros, R.string.salir };
		assertEquals(filas.length, menu.getAdapter().getCount());
		for (int i = 0; i < filas.length; i++)
			assertEquals(texto(filas[i]), ((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.texto)).getText());
		// Row 1 opens the board picker for result.
		shadowOf(Principal.dialogo).clickOnItem(1);
		assertNotNull(pedido(p, AbrirArchivo.class));
	}

	/**
	 * With the menu locked, Back first shows the password dialog. This fills it in and confirms.
	 */
	static void contrasena(Principal p, String clave) {
		atras(p);
		AlertDialog pide = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) pide.findViewById(R.id.et_password_prot)).setText(clave);
		boton(pide, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void menuProtegidoPideLaContrasena() throws Exception {
		Principal p = abre();
		SettingsFragment f = pagina(p, R.string.pref_general_lay);
		pulsa(f, R.string.pref_bloqueado);
		pulsa(f, R.string.pref_password);
		((EditText) dialogo(f, R.string.pref_password).findViewById(R.id.et_password)).setText("1234");
		boton(dialogo(f, R.string.pref_password), DialogInterface.BUTTON_POSITIVE);
		vuelve(p);
		contrasena(p, "0000");
		assertEquals(texto(R.string.contras_incorrecta), ShadowToast.getTextOfLatestToast());
		assertFalse(Principal.dialogo.isShowing());
		contrasena(p, "1234");
		assertTrue(Principal.dialogo.isShowing());
	}

	@Test
	public void paginaGeneralTableroDeInicioYPantallaEncendida() throws Exception {
		// on a device the storage root and the root of getExternalFilesDirs (which ListaTableros scans) are one folder
		String volumen = RuntimeEnvironment.getApplication().getExternalFilesDirs("external")[0].getPath();
		ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get(volumen.substring(0, volumen.indexOf("/Android/data"))));
		Principal p = abre();
		int encendida = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// The keep-screen-on flag is set at start; after the screen-on row is tapped and Settings
		// returns, it must be clear.
		assertEquals(encendida, p.getWindow().getAttributes().flags & encendida);
		SettingsFragment f = pagina(p, R.string.pref_general_lay);
		pulsa(f, R.string.pref_pantalla_encendida);
		pulsa(f, R.string.pref_nom_tablero_inicio);
		Intent pide = pedido(ajustes, AbrirArchivo.class);
		AbrirArchivo abrir = Robolectric.buildActivity(AbrirArchivo.class, pide).setup().get();
		File tablero = new File(Environment.getExternalStorageDirectory(), "t.verbo");
		// Waits until the picker's file list, filled outside this call, contains the board.
		TableroPrueba.espera(() -> abrir.listaArchivos.contains(tablero));
		shadowOf(abrir.getListView()).performItemClick(abrir.listaArchivos.indexOf(tablero));
		// Robolectric does not deliver AbrirArchivo's result by itself, so its code and intent are
		// forwarded to Settings by hand.
		shadowOf(ajustes).receiveResult(pide, shadowOf(abrir).getResultCode(), shadowOf(abrir).getResultIntent());
		assertEquals(tablero.getPath(), Principal.misPreferencias.getNomTableroInicio());
		// The chosen path must reach both the live preferences and the user's file.
		assertEquals(tablero.getPath(), usuario().getString(texto(R.string.pref_nom_tablero_inicio), null));
		vuelve(p);
		assertEquals(0, p.getWindow().getAttributes().flags & encendida);
	}

	/** Another page first, Back (the headers show again), then General: the old page, still resumed, hears General's defaults. */
	@Test
	public void paginaGeneralTrasOtraPagina() throws Exception {
		// Opens Communication, then Back returns to the header list while that page stays alive.
		pagina(abre(), R.string.pref_comunicacion_lay);
		atras(ajustes);
		// General must still build its rows even though the earlier page hears General's defaults
		// being written.
		assertNotNull(pref(cabecera(R.string.pref_general_lay), R.string.pref_pantalla_completa));
	}

	static int tono(TextToSpeech tts) {
		// The pitch is read through reflection from the engine's private parameter bundle.
		return ((Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_PITCH);
	}

	@Test
	public void paginaComunicacionModoTonoYPruebaDeVoz() throws Exception {
		SettingsFragment f = pagina(abre(), R.string.pref_comunicacion_lay);
		// Choosing TEXT must reach the live preferences at once, without leaving Settings.
		elige(f, R.string.pref_modo_com, "TEXT");
		assertEquals(Preferencias.ModoCom.TEXT, Principal.misPreferencias.getModoCom());
		View fila = pref(f, R.string.pref_tono_voz).getView(null, f.getView().findViewById(android.R.id.list));
		((SeekBar) fila.findViewById(R.id.seek_bar)).setProgress(10);
		assertEquals(150, tono(Principal.repMensajes.getTTS()));
		PreferenceScreen ps = f.getPreferenceScreen();
		// Finds the voice-test row by type, not by key, and taps its button. The engine receives
		// the text in lower case.
		for (int i = 0; i < ps.getPreferenceCount(); i++)
			if (ps.getPreference(i) instanceof PruebaVoz)
				ps.getPreference(i).getView(null, f.getView().findViewById(android.R.id.list)).findViewById(R.id.boton_prueba_voz).performClick();
		assertEquals(texto(R.string.prueba_voz).toLowerCase(), shadowOf(Principal.repMensajes.getTTS()).getLastSpokenText());
		// The new start builds a new engine, and onInit is fired by hand because the shadow does
		// not call it.
		abre(); // the next start: the engine, once ready, speaks with the stored pitch
		shadowOf(Principal.repMensajes.getTTS()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(150, tono(Principal.repMensajes.getTTS()));
	}

	/** A voice with no features: chosen in the list, the engines take it, and the next start sets it again. */
	@Test
	public void paginaComunicacionVozSinCaracteristicas() throws Exception {
		// The voice has an empty feature set. addVoice makes it one the shadow engines can offer.
		android.speech.tts.Voice voz = new android.speech.tts.Voice("es-es-x-eea", new java.util.Locale("es", "ES"), 400, 200, false, new java.util.HashSet<>());
		ShadowTextToSpeech.addVoice(voz);
		// List entries are keyed by Utilidades.voiceToString of each voice.
		elige(pagina(abre(), R.string.pref_comunicacion_lay), R.string.pref_voz_tts, Utilidades.voiceToString(voz));
		assertEquals(voz, shadowOf(Principal.repMensajes.getTTS()).getCurrentVoice());
		abre();
		shadowOf(Principal.repMensajes.getTTS()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(voz, shadowOf(Principal.repMensajes.getTTS()).getCurrentVoice());
	}

	/** The access mode, and the key mapping: what the page stores is what the next start reads back, type for type. */
	@Test
	public void paginaAccesoModoYTeclas() throws Exception {
		Principal p = abre();
		SettingsFragment f = pagina(p, R.string.pref_acceso_lay);
		elige(f, R.string.pref_modo_acceso, "BAR");
		pulsa(f, R.string.pref_act_barrido_teclado);
		// The key-capture dialog takes the A key press as the new scan key.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		espera();
		elige(f, R.string.pref_act_barrido_joy, "3");
		elige(f, R.string.pref_sig_barrido_raton, "BTN_DER");
		assertEquals("Tecla: A", pref(f, R.string.pref_act_barrido_teclado).getSummary()); // its name, not "Desconocida"
		// Checks both the live object and one built fresh from storage, so every stored value also
		// reads back with the right type.
		for (Preferencias leidas : new Preferencias[] { Principal.misPreferencias, new Preferencias(p) }) {
			assertEquals(Preferencias.ModoAcc.BAR, leidas.getModoAcceso());
			assertEquals(KeyEvent.KEYCODE_A, leidas.getActBarridoTeclado());
			assertEquals(3, leidas.getActBarridoJoy());
			assertEquals(Preferencias.BtnRaton.BTN_DER, leidas.getSigBarridoRaton());
		}
	}

	@Test
	public void paginaBarridoOrdenYModo() throws Exception {
		SettingsFragment f = pagina(abre(), R.string.pref_barrido_lay);
		elige(f, R.string.pref_orden_barrido, "COLUMNAS");
		elige(f, R.string.pref_modo_barrido, "SECUENCIAL");
		assertEquals(Preferencias.OrdenBar.COLUMNAS, Principal.misPreferencias.getOrdenBarrido());
		assertEquals(Preferencias.ModoBar.SECUENCIAL, Principal.misPreferencias.getModoBarrido());
	}

	/** Only looking at a page of bars stores nothing: the step time's row drawn, it is still the default after Back. */
	@Test
	public void paginaBarridoMirarNoCambiaElTiempo() throws Exception {
		Principal p = abre();
		SettingsFragment f = pagina(p, R.string.pref_barrido_lay);
		// Drawing the row alone must not write a value. Two Backs leave the page and then
		// Settings.
		pref(f, R.string.pref_tiempo_bar_sec).getView(null, f.getView().findViewById(android.R.id.list));
		atras(ajustes);
		atras(ajustes);
		vuelve(p);
		// 1.5 seconds is the default. A delta of 0 demands the exact value.
		assertEquals(1.5f, Principal.misPreferencias.getTiempoBarrido(), 0);
	}

	@Test
	public void paginaAspectoColorDelBarrido() throws Exception {
		Principal p = abre();
		SettingsFragment f = pagina(p, R.string.pref_aspecto_lay);
		pulsa(f, R.string.pref_color_barrido);
		// The colour list is confirmed with its positive button, not by the item click alone.
		shadowOf(dialogo(f, R.string.pref_color_barrido)).clickOnItem(((ListPreference) pref(f, R.string.pref_color_barrido)).findIndexOfValue("#0000FF"));
		boton(dialogo(f, R.string.pref_color_barrido), DialogInterface.BUTTON_POSITIVE);
		vuelve(p);
		VerboActivableView celda = (VerboActivableView) Principal.getGrid().getChildAt(0);
		// "#0000FF" with full alpha is ARGB 0xFF0000FF. The scan highlight's paint must carry it.
		assertEquals(0xFF0000FF, Principal.getBarrido().dibujaBarridoCelda(celda).getPaint().getColor());
	}

	@Test
	public void paginaMultimediaCarpetaDeMusica() throws Exception {
		File musica = new File(Environment.getExternalStorageDirectory(), "Musica");
		musica.mkdirs();
		new File(musica, "a.mp3").createNewFile();
		SettingsFragment f = pagina(abre(), R.string.pref_multimedia_lay);
		pulsa(f, R.string.pref_nom_carpeta_musica);
		AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
		// The folder picker lists names, so the row is found by the name "Musica".
		shadowOf(selector).clickOnItem(((ArrayAdapter<String>) selector.getListView().getAdapter()).getPosition("Musica"));
		boton(selector, DialogInterface.BUTTON_POSITIVE);
		assertEquals(musica.getPath(), usuario().getString(texto(R.string.pref_nom_carpeta_musica), null));
		// Picking the folder must refresh the music list to exactly its one file.
		assertEquals(Arrays.asList(new File(musica, "a.mp3")), Principal.repMusica.listaFicheros);
	}

	@Test
	public void paginaDiccionarioPalabraNuevaLlegaALaPrediccion() throws Exception {
		SettingsFragment f = pagina(abre(), R.string.pref_diccionario_lay);
		pulsa(f, R.string.pref_diccionario_usuario);
		((EditText) dialogo(f, R.string.pref_diccionario_usuario).findViewById(R.id.et_nueva_palabra)).setText("gominola");
		// The word is added with the dialog's own button, then the dialog is closed and the looper
		// drained.
		dialogo(f, R.string.pref_diccionario_usuario).findViewById(R.id.boton_anadir_pal).performClick();
		dialogo(f, R.string.pref_diccionario_usuario).dismiss();
		espera();
		assertTrue(usuario().getStringSet(texto(R.string.pref_diccionario_usuario), null).contains("gominola"));
		// The new word must be stored in the user's set and also be offered by the live
		// dictionary's prediction.
		assertEquals(Arrays.asList("gominola"), Principal.getDiccionario().busca("gomin", 5));
	}

	@Test
	public void paginaNotasBorraUnaGuardaCopiaYBorraTodasSoloConAceptar() throws Exception {
		creaNotas("Usuario", "uno", "dos");
		SettingsFragment f = pagina(abre(), R.string.pref_notas_lay);
		pulsa(f, R.string.pref_notas_usuario);
		ListView notas = dialogo(f, R.string.pref_notas_usuario).findViewById(R.id.lista_notas);
		// Deleting row 0 removes "uno", so "dos" becomes the first note.
		notas.getAdapter().getView(0, null, notas).findViewById(R.id.borrar).performClick();
		dialogo(f, R.string.pref_notas_usuario).dismiss();
		espera();
		assertEquals("dos", Principal.getNotasUsuario().get(0).toString());
		pulsa(f, R.string.pref_notas_usuario_guardar);
		((EditTextPreference) pref(f, R.string.pref_notas_usuario_guardar)).getEditText().setText("copia");
		boton(dialogo(f, R.string.pref_notas_usuario_guardar), DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(Utilidades.getPathCarpetaNotas(), "copia" + Utilidades.EXT_NOTAS).exists());
		// Negative first, then positive. The size check before each tap shows that cancelling kept
		// the note, and after the loop Accept has removed it.
		for (int b : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			assertEquals(1, Principal.getNotasUsuario().size());
			pulsa(f, R.string.pref_notas_usuario_borrarTodas);
			boton(dialogo(f, R.string.pref_notas_usuario_borrarTodas), b);
		}
		assertEquals(0, Principal.getNotasUsuario().size());
	}

	@Test
	public void paginaAyudaVersion() throws Exception {
		SettingsFragment f = pagina(abre(), R.string.pref_ayuda_lay);
		// The version label must read the help text followed by the version number.
		assertEquals(texto(R.string.ayuda_version) + " 1.6.3", ((TextView) f.getView().findViewById(R.id.tv_version)).getText().toString());
	}

	@Test
	public void arrancaAlEncenderSoloSiElUsuarioLoPide() throws Exception {
		SettingsFragment f = pagina(abre(), R.string.pref_general_lay);
		Application app = RuntimeEnvironment.getApplication();
		// The first pass has the option off, so boot starts nothing; the tap at the end of the
		// pass turns it on for the second.
		for (boolean lanza : new boolean[] { false, true }) {
			while (shadowOf(app).getNextStartedActivity() != null);
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			espera();
			Intent inicio = shadowOf(app).getNextStartedActivity();
			assertEquals(lanza, inicio != null && inicio.getComponent().getClassName().equals(Principal.class.getName()));
			pulsa(f, R.string.pref_lanza_verbo_inicio);
		}
	}

	@Test
	public void salirGuardaNotasYBorraTemporales() throws Exception {
		creaNotas("Usuario", "uno");
		Principal p = abre();
		// Deleting the system notes file means the later reload only passes if exiting writes the
		// notes again.
		new File(Utilidades.getPathArchivoNotasSis()).delete(); // the note is now only in memory
		atras(p);
		// Row 3 is Exit. Its confirmation dialog needs the positive button.
		shadowOf(Principal.dialogo).clickOnItem(3);
		boton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(p.isFinishing());
		assertFalse(new File(Utilidades.getPathCarpetaTmpTablero()).exists());
		// Exiting must drop the stored board extra from the default preferences.
		assertNull(PreferenceManager.getDefaultSharedPreferences(p).getString(Utilidades.extraTablero, null));
		Principal.getNotasUsuario().clear();
		// Reloading from disk after clearing memory proves the notes were saved.
		Principal.cargaNotasUsuario(p);
		assertEquals("uno", Principal.getNotasUsuario().get(0).toString());
	}

	/** A user's notes file as the app writes it: a zip with the INI "board", one page per note. */
	static void creaNotas(String usuario, String... notas) throws Exception {
		File vnt = NotasTest.nota(usuario);
		vnt.getParentFile().mkdirs();
		// n_pages equals the number of notes. Each page holds one cell in row 0 with the note
		// text.
		StringBuilder ini = new StringBuilder("[File]\nformat_Version=1\n[Board]\nn_pages=" + notas.length + "\n");
		for (int i = 1; i <= notas.length; i++)
			ini.append("[Page" + i + "]\nn_cells=1\n[Page" + i + "Cell1]\nrow=0\ntext=" + notas[i - 1] + "\n");
		// Try-with-resources closes the stream, which finishes the single "board" entry.
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(vnt))) {
			z.putNextEntry(new java.util.zip.ZipEntry("board"));
			z.write(ini.toString().getBytes("UTF-8"));
		}
	}
}

package es.velrabex.verbo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/** Access methods on a 2x3 board (a b c / d e f, f also jumps to page 2: g h): touch, switch scanning, inputs, highlight look. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccesoTest.NombresDeTeclas.class)
public class AccesoTest {
	private static final String TABLERO = "[Board]\nn_pages=2\n[PageStyle]\nshadows=false\n"
			+ "[Page1]\nindex=0\nn_rows=2\nn_cols=3\nn_cells=6\n[Page2]\nindex=1\nn_rows=1\nn_cols=2\nn_cells=2\n"
			+ celdas(1, "abcdef", 3) + celdas(2, "gh", 2)
			+ "[Page1Cell6]\nrow=1\ncol=2\ntext=f\nn_commands=2\n[Page1Cell6Command2]\ncommand=CmdJump\npage_index=1\n";
	private static final int TECLADO = InputDevice.SOURCE_KEYBOARD, MANDO = InputDevice.SOURCE_GAMEPAD;

	private ActivityController<Principal> principal;
	private Principal app;

	private static String celdas(int pagina, String textos, int columnas) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < textos.length(); i++)
			s.append(String.format("[Page%1$dCell%2$d]\nrow=%3$d\ncol=%4$d\ntext=%5$s\nn_commands=1\n[Page%1$dCell%2$dCommand1]\ncommand=CmdSay\n",
					pagina, i + 1, i / columnas, i % columnas, textos.charAt(i)));
		return s.toString();
	}

	/** A fresh process: no board loaded, no press yet, and the device up for a while (as SystemClock is on a phone). */
	@Before
	public void procesoNuevo() {
		Principal.tablero = null;
		Principal.setTiempoUltimaPulsacion(0);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
	}

	@After
	public void sale() {
		if (principal != null) principal.pause(); // stops the automatic scan's timer thread, as leaving the app does
	}

	/** Android's key names (KeyEvent.keyCodeToString), which the settings page shows; Robolectric has no table for them. */
	@Implements(KeyEvent.class)
	public static class NombresDeTeclas {
		@Implementation
		protected static String nativeKeyCodeToString(int codigo) throws IllegalAccessException {
			for (Field f : KeyEvent.class.getFields())
				if (f.getName().startsWith("KEYCODE_") && f.getType() == int.class && f.getInt(null) == codigo)
					return f.getName().substring(8);
			return null;
		}
	}

	/** Writes the current user's settings file (keys R.string.pref_*) and starts Principal on the board. */
	private void abre(Object... claveValor) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.pref_usuario_selec), "Usuario").commit();
		SharedPreferences.Editor e = c.getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < claveValor.length; i += 2) {
			String k = c.getString((Integer) claveValor[i]);
			if (claveValor[i + 1] instanceof Boolean b) e.putBoolean(k, b);
			else if (claveValor[i + 1] instanceof Float f) e.putFloat(k, f);
			else e.putString(k, (String) claveValor[i + 1]);
		}
		e.commit();
		// TableroPrueba.abre, with the TTS engines ready before the board shows (as on a phone: the first scan step speaks)
		TableroPrueba.concedePermisos();
		principal = Robolectric.buildActivity(Principal.class, new Intent(c, Principal.class)
				.putExtra(Utilidades.extraTablero, TableroPrueba.creaTablero("acceso.verbo", TABLERO, null).getAbsolutePath())).setup();
		TableroPrueba.vozLista();
		app = principal.get();
		app.inicio(false);
		TableroPrueba.espera(() -> Principal.getGrid() != null && Principal.getGrid().getChildCount() > 0);
	}

	/** Manual scanning with the keyboard (default keys: space "next", enter "select") plus the given settings. */
	private void abreManual(Object... mas) throws Exception {
		abre(Stream.concat(Stream.of(R.string.pref_modo_acceso, "BAR", R.string.pref_modo_barrido, "MANUAL",
				R.string.pref_hab_acceso_teclado, true), Stream.of(mas)).toArray());
	}

	/** Presses "next" n times; the highlight after each press. */
	private List<String> siguientes(int n) {
		return IntStream.range(0, n).mapToObj(i -> {
			tecla(KeyEvent.KEYCODE_SPACE, TECLADO);
			return resaltado();
		}).collect(Collectors.toList());
	}

	private static List<View> vistas() { // the page's cells and the message bar
		List<View> v = new ArrayList<>(List.of(Principal.getBarra()));
		for (int i = 0; i < Principal.getGrid().getChildCount(); i++)
			v.add(i, Principal.getGrid().getChildAt(i));
		return v;
	}

	private static String nombre(View v) { return v instanceof CeldaView ? ((CeldaView) v).getCelda().getTexto() : "barra"; }

	private static CeldaView celda(String texto) { return (CeldaView) vistas().stream().filter(v -> nombre(v).equals(texto)).findFirst().orElseThrow(); }

	/** The layers Barrido draws now. */
	private static Drawable[] capas() {
		try {
			Field f = Barrido.class.getDeclaredField("capas");
			f.setAccessible(true);
			Drawable[] c = (Drawable[]) f.get(Principal.getBarrido());
			return c == null ? new Drawable[0] : c;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Names of the cells (or "barra") that Barrido's scan outline surrounds: its bounds start half a stroke before the view. */
	private static String resaltado() {
		List<String> r = new ArrayList<>();
		for (Drawable d : capas()) {
			int g = (int) ((ShapeDrawable) d).getPaint().getStrokeWidth();
			for (View v : vistas()) {
				int[] p = new int[2];
				v.getLocationInWindow(p);
				if (p[0] - g / 2 == d.getBounds().left && p[1] - g / 2 == d.getBounds().top)
					r.add(nombre(v));
			}
		}
		return String.join(" ", r);
	}

	private static String barra() { return Principal.getBarra().getContenido().stream().map(ComandoDecir::getMensaje).collect(Collectors.joining(" ")); }

	private static void tiempo(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	/** Scan steps of the automatic scan, one a second. */
	private static void pasos(String... resaltados) {
		for (String r : resaltados) {
			tiempo(1000);
			TableroPrueba.espera(() -> resaltado().equals(r));
		}
	}

	/** A tap on the list row whose item matches. */
	private static void pulsaFila(ListView lista, Predicate<Object> cual) {
		for (int i = 0; i < lista.getCount(); i++)
			if (cual.test(lista.getItemAtPosition(i)))
				lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, i);
	}

	/** A finger on the screen at the view's centre (down only, or down and up). */
	private void toca(View v, boolean suelta) {
		int[] p = new int[2];
		v.getLocationInWindow(p);
		long t = SystemClock.uptimeMillis();
		for (int accion : suelta ? new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP } : new int[] { MotionEvent.ACTION_DOWN }) {
			MotionEvent e = MotionEvent.obtain(t, t, accion, p[0] + v.getWidth() / 2f, p[1] + v.getHeight() / 2f, 0);
			e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			app.dispatchTouchEvent(e);
		}
	}

	private void tecla(int codigo, int fuente) {
		long t = SystemClock.uptimeMillis();
		for (int accion : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			app.dispatchKeyEvent(new KeyEvent(t, t, accion, codigo, 0, 0, 1, 0, 0, fuente));
	}

	private void raton(int botones) {
		MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
		pp.toolType = MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
		long t = SystemClock.uptimeMillis();
		app.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_BUTTON_PRESS, 1, new MotionEvent.PointerProperties[] { pp },
				new MotionEvent.PointerCoords[] { pc }, 0, botones, 1, 1, 2, 0, InputDevice.SOURCE_MOUSE, 0));
	}

	// ---- job 1: direct selection

	@Test
	public void tocarActivaLaCeldaConElContornoDeActivacion() throws Exception {
		abre(R.string.pref_color_activacion, "#FFFF00", R.string.pref_grosor_activacion, 4f);
		toca(celda("a"), false);
		assertEquals(1, capas().length); // the activation outline while the finger is down
		assertEquals(0xFFFFFF00, ((ShapeDrawable) capas()[0]).getPaint().getColor());
		assertEquals(8f, ((ShapeDrawable) capas()[0]).getPaint().getStrokeWidth(), 0f); // 4 x grosor_borde_factor
		assertEquals("a", barra());
		toca(celda("a"), true);
		assertEquals(0, capas().length);
		assertEquals("a a", barra());
	}

	@Test
	public void filtroDePulsacionMultiple() throws Exception {
		abre(R.string.pref_evitar_multiple_pulsacion, "MISMA", R.string.pref_tiempo_pulsacion, 1f);
		toca(celda("a"), true);
		toca(celda("a"), true); // same cell within 1 s: ignored
		toca(celda("b"), true); // another cell: taken
		tiempo(1100);
		toca(celda("b"), true);
		assertEquals("a b b", barra());
	}

	@Test
	public void filtroEnCualquierCeldaYNoActivarHablando() throws Exception {
		abre(R.string.pref_evitar_multiple_pulsacion, "TODAS", R.string.pref_tiempo_pulsacion, 1f,
				R.string.pref_no_activar_hablando, true);
		toca(celda("a"), true);
		toca(celda("b"), true); // any cell within 1 s: ignored
		ShadowSystemClock.advanceBy(Duration.ofMillis(1100)); // the looper has not run: "a" is still being spoken
		toca(celda("c"), true); // refused while speaking
		tiempo(1100);
		toca(celda("c"), true);
		assertEquals("a c", barra());
	}

	// ---- job 2: manual scanning

	@Test
	public void barridoManualConTeclado() throws Exception {
		abreManual();
		assertEquals(List.of("a b c", "d e f", "barra", "a b c"), siguientes(4)); // rows, the bar, round again
		tecla(KeyEvent.KEYCODE_ENTER, TECLADO); // "select" the row
		assertEquals("a", resaltado());
		tecla(KeyEvent.KEYCODE_SPACE, TECLADO);
		assertEquals("b", resaltado());
		tecla(KeyEvent.KEYCODE_ENTER, TECLADO);
		assertEquals("", resaltado());
		assertEquals("b", barra());
		assertTrue(shadowOf(Principal.repBarrido.getTTS()).getSpokenTextList().isEmpty()); // feedback "none"
	}

	@Test
	public void ordenPorColumnasDeDerechaAIzquierdaYDeAbajoArriba() throws Exception {
		abreManual(R.string.pref_orden_barrido, "COLUMNAS", R.string.pref_dir_hor_barrido, "DERIZQ", R.string.pref_dir_ver_barrido, "ABAARR");
		assertEquals(List.of("c f barra", "b e barra", "a d barra", "c f barra"), siguientes(4));
		tecla(KeyEvent.KEYCODE_ENTER, TECLADO);
		assertEquals("barra", resaltado());
		assertEquals(List.of("f", "c", "barra", "f"), siguientes(4));
	}

	@Test
	public void ordenPorCeldasYCiclosMaximos() throws Exception {
		abreManual(R.string.pref_orden_barrido, "CELDAS", R.string.pref_ciclos_barrido, "1");
		assertEquals(List.of("a", "b", "c", "d", "e", "f", "barra", ""), siguientes(8)); // stops after one round
		assertEquals(List.of("a"), siguientes(1));
	}

	@Test
	public void ordenPorCeldasDesdeAbajoALaIzquierda() throws Exception {
		abreManual(R.string.pref_orden_barrido, "CELDAS", R.string.pref_dir_hor_barrido, "DERIZQ", R.string.pref_dir_ver_barrido, "ABAARR");
		assertEquals(List.of("barra", "f", "e", "d", "c", "b", "a", "barra", "f"), siguientes(9));
	}

	// ---- job 3: automatic scanning

	@Test
	public void barridoAutomaticoConVozYArranqueEnCadaPagina() throws Exception {
		abre(R.string.pref_modo_acceso, "BAR", R.string.pref_modo_barrido, "SECUENCIAL", R.string.pref_empezar_barrido_autom, true,
				R.string.pref_tiempo_bar_sec, 1f, R.string.pref_orden_barrido, "CELDAS", R.string.pref_realim_barrido, "TEXTO",
				R.string.pref_ciclos_barrido, "1", R.string.pref_hab_acceso_teclado, true);
		TableroPrueba.espera(() -> resaltado().equals("a"));
		assertEquals("a", shadowOf(Principal.repBarrido.getTTS()).getLastSpokenText());
		pasos("b");
		assertEquals("b", shadowOf(Principal.repBarrido.getTTS()).getLastSpokenText());
		tecla(KeyEvent.KEYCODE_SPACE, TECLADO); // any switch selects
		assertEquals("b", barra());
		TableroPrueba.espera(() -> resaltado().equals("a")); // starts again
		pasos("b", "c", "d", "e", "f");
		toca(celda("a"), true); // a touch on the screen selects "f", which jumps to page 2
		TableroPrueba.espera(() -> resaltado().equals("g")); // where the scan starts by itself
		pasos("h", "barra", ""); // one round, then it stops
		tiempo(3000);
		assertEquals("", resaltado());
		assertEquals("b f", barra());
	}

	@Test
	public void reiniciarElBarridoAutomaticoNoAcumulaHilos() throws Exception {
		abre(R.string.pref_modo_acceso, "BAR", R.string.pref_modo_barrido, "SECUENCIAL", R.string.pref_empezar_barrido_autom, true,
				R.string.pref_orden_barrido, "CELDAS", R.string.pref_hab_acceso_teclado, true);
		TableroPrueba.espera(() -> resaltado().equals("a"));
		LongSupplier hilos = () -> Thread.getAllStackTraces().keySet().stream().filter(h -> h.getName().matches("HandlerThread\\d+")).count();
		long antes = hilos.getAsLong();
		for (int i = 0; i < 3; i++) {
			tecla(KeyEvent.KEYCODE_SPACE, TECLADO); // selects "a"; the scan starts again
			TableroPrueba.espera(() -> resaltado().equals("a"));
		}
		assertEquals("a a a", barra());
		TableroPrueba.espera(() -> hilos.getAsLong() <= antes); // the timer threads of the stopped scans end
	}

	@Test
	public void realimentacionConTono() throws Exception {
		List<ShadowMediaPlayer> reproductores = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((mp, sombra) -> reproductores.add(sombra));
		abre(R.string.pref_modo_acceso, "BAR", R.string.pref_modo_barrido, "SECUENCIAL", R.string.pref_empezar_barrido_autom, true,
				R.string.pref_orden_barrido, "CELDAS", R.string.pref_realim_barrido, "SONIDO");
		TableroPrueba.espera(() -> resaltado().equals("a"));
		assertTrue(reproductores.stream().anyMatch(r -> r.getSourceUri() != null
				&& r.getSourceUri().equals(Principal.misPreferencias.getTonoRealimBarrido()) && r.getState() == ShadowMediaPlayer.State.STARTED));
		assertTrue(shadowOf(Principal.repBarrido.getTTS()).getSpokenTextList().isEmpty());
	}

	// ---- job 4: inputs

	@Test
	public void cadaEntradaHaceDeConmutador() throws Exception {
		abreManual(R.string.pref_hab_acceso_raton, true, R.string.pref_hab_acceso_joy, true);
		toca(celda("e"), true); // screen touch: next
		assertEquals("a b c", resaltado());
		raton(MotionEvent.BUTTON_SECONDARY); // right button: next
		assertEquals("d e f", resaltado());
		raton(MotionEvent.BUTTON_PRIMARY); // left button: select
		assertEquals("d", resaltado());
		tecla(KeyEvent.KEYCODE_BUTTON_2, MANDO); // gamepad 2: next
		assertEquals("e", resaltado());
		tecla(KeyEvent.KEYCODE_ENTER, TECLADO); // keyboard: select
		tecla(KeyEvent.KEYCODE_SPACE, TECLADO); // keyboard: next
		assertEquals("a b c", resaltado());
		tecla(KeyEvent.KEYCODE_BUTTON_1, MANDO); // gamepad 1: select
		tecla(KeyEvent.KEYCODE_BUTTON_1, MANDO);
		assertEquals("e a", barra());
	}

	@Test
	public void asignacionDeEntradas() throws Exception {
		abre(R.string.pref_modo_acceso, "BAR", R.string.pref_modo_barrido, "MANUAL", R.string.pref_hab_acceso_raton, true,
				R.string.pref_act_barrido_raton, "BTN_CLQR", R.string.pref_hab_acceso_joy, true, R.string.pref_hab_acceso_tactil, false);
		tecla(KeyEvent.KEYCODE_SPACE, TECLADO); // keyboard off
		tecla(KeyEvent.KEYCODE_BUTTON_9, MANDO); // not one of buttons 1-8
		toca(celda("e"), true); // touch off
		assertEquals("", resaltado());
		raton(MotionEvent.BUTTON_SECONDARY); // "either button" selects: starts the scan
		raton(MotionEvent.BUTTON_SECONDARY); // and selects the row
		assertEquals("a", resaltado());
		tecla(KeyEvent.KEYCODE_BUTTON_2, MANDO);
		assertEquals("b", resaltado());
	}

	@Test
	public void teclaCapturadaEnAjustesConScanView() throws Exception {
		abreManual();
		principal.pause();
		SettingsActivity ajustes = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		pulsaFila(ajustes.getListView(), h -> app.getString(R.string.pref_acceso_lay).equals(((Header) h).fragmentArguments.getString("claveFragment")));
		TableroPrueba.espera(() -> !ajustes.getFragmentManager().getFragments().isEmpty()); // the Access page
		PreferenceFragment pagina = (PreferenceFragment) ajustes.getFragmentManager().getFragments().get(0);
		pulsaFila(pagina.getView().findViewById(android.R.id.list), p -> p == pagina.findPreference(app.getString(R.string.pref_sig_barrido_teclado)));
		TableroPrueba.espera(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialogo = ShadowDialog.getLatestDialog();
		dialogo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N));
		TableroPrueba.espera(() -> !dialogo.isShowing());
		assertEquals(KeyEvent.KEYCODE_N, app.getSharedPreferences("Usuario", Context.MODE_PRIVATE)
				.getInt(app.getString(R.string.pref_sig_barrido_teclado), 0));
		principal.resume();
		tecla(KeyEvent.KEYCODE_N, TECLADO);
		assertEquals("a b c", resaltado());
	}

	// ---- job 5: appearance

	@Test
	public void colorYGrosorDelBarrido() throws Exception {
		abreManual(R.string.pref_color_barrido, "#0000FF", R.string.pref_grosor_barrido, 5f);
		tecla(KeyEvent.KEYCODE_SPACE, TECLADO);
		assertEquals("a b c", resaltado());
		for (Drawable d : capas()) {
			assertEquals(0xFF0000FF, ((ShapeDrawable) d).getPaint().getColor());
			assertEquals(10f, ((ShapeDrawable) d).getPaint().getStrokeWidth(), 0f); // 5 x grosor_borde_factor
		}
	}
}

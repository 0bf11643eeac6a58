package es.velrabex.verbo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.galvodor.etclientapi.ETClientApi;
import com.galvodor.quicklink.QLDevice;
import com.galvodor.quicklink.QLXYPairDouble;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The eye tracker jobs on a board "hola" (CmdSay), "pausa" (CmdGazePause), "calibrar" (CmdGazeCalib), with the simulated tracker. */
@RunWith(AppTestRunner.class)
public class MiradaTest {
	private static final String TABLERO = "[Board]\n[Page1]\nindex=0\nn_rows=1\nn_cols=3\nn_cells=3\n"
			+ "[Page1Cell1]\ntext=hola\nn_commands=1\n[Page1Cell1Command1]\ncommand=CmdSay\n"
			+ "[Page1Cell2]\ncol=1\ntext=pausa\nn_commands=1\n[Page1Cell2Command1]\ncommand=CmdGazePause\n"
			+ "[Page1Cell3]\ncol=2\ntext=calibrar\nn_commands=1\n[Page1Cell3Command1]\ncommand=CmdGazeCalib\n";

	private ActivityController<Principal> principal;

	@After
	public void cierra() {
		if (principal != null)
			principal.pause();
		QLDevice.cleanup();
		QLFragment.qlDevice = null;
		QLFragment.isStarted = false;
		QLFragment.isCalibrated = false;
		QLFragment.loadedCalibration = null;
		Principal.setPausaMirada(false);
		ETClientApi.lookAway();
	}

	/** Gaze access on or off in the user's settings; Principal on the board (TableroPrueba), and its tracker started. */
	private Principal abre(boolean accesoMirada) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.pref_usuario_selec), "Usuario").commit();
		c.getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit().putBoolean(c.getString(R.string.pref_hab_acceso_mirada), accesoMirada).commit();
		principal = TableroPrueba.abre(TableroPrueba.creaTablero("mirada.verbo", TABLERO, null));
		TableroPrueba.espera(() -> QLFragment.isStarted && QLFragment.qlDevice.getStatus().equals(3));
		return principal.get();
	}

	/** The simulated user looks at the middle of the view. */
	private static void mira(View v) {
		int[] p = new int[2];
		v.getLocationInWindow(p);
		View pantalla = Principal.getMirada();
		ETClientApi.lookAt(100.0 * (p[0] + v.getWidth() / 2) / pantalla.getWidth(), 100.0 * (p[1] + v.getHeight() / 2) / pantalla.getHeight());
	}

	/** Half-second steps of the app's clock, the display drawing the window after each, until the condition holds. */
	private static void muestraHasta(Activity a, BooleanSupplier condicion) {
		View pantalla = a.getWindow().getDecorView();
		for (int i = 0; i < 120 && !condicion.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			pantalla.draw(new Canvas(Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		assertTrue(condicion.getAsBoolean());
	}

	private static List<String> dicho() {
		return shadowOf(Principal.repMensajes.getTTS()).getSpokenTextList();
	}

	@Test
	public void detectaElSeguidorAlArrancarYAlVolverAArrancar() throws Exception {
		abre(false); // the gaze settings appear once a tracker is found, before gaze access is on
		TableroPrueba.espera(Principal.misPreferencias::getHayDispMirada);

		principal.pause().stop().destroy(); // stops the tracker; the process and its device stay
		abre(false);
		TableroPrueba.espera(Principal.misPreferencias::getHayDispMirada);
	}

	@Test
	public void laMiradaSostenidaActivaLaCeldaYLeeLaBarra() throws Exception {
		abre(true);
		mira(Principal.getGrid().getCeldasViewatPos(0));
		TableroPrueba.espera(() -> { // the arc that fills while the gaze dwells
			Drawable[] capas = ReflectionHelpers.getField(Principal.getMirada(), "capas");
			return capas != null && capas.length > 1 && ((ShapeDrawable) capas[1]).getShape() instanceof PathShape;
		});
		TableroPrueba.espera(() -> dicho().contains("hola"));
		shadowOf(Principal.repMensajes.getTTS()).getUtteranceProgressListener().onDone(""); // the engine ends "hola"
		int dichos = dicho().size();
		mira(Principal.getBarra());
		TableroPrueba.espera(() -> dicho().size() > dichos);
		assertEquals("hola", dicho().get(dichos).trim());
	}

	@Test
	public void pausaYReanudaLaMirada() throws Exception {
		abre(true);
		mira(Principal.getGrid().getCeldasViewatPos(1));
		TableroPrueba.espera(Principal::getPausaMirada);
		mira(Principal.getGrid().getCeldasViewatPos(0));
		Thread.sleep(3000); // longer than the delay and the dwell (1 s + 1.5 s)
		TableroPrueba.espera(() -> true);
		assertFalse(dicho().contains("hola"));
		ETClientApi.lookAt(50, 90); // the pause box at the bottom
		TableroPrueba.espera(() -> !Principal.getPausaMirada());
	}

	@Test
	public void calibraConCincoPuntosYGuarda() throws Exception {
		Principal app = abre(true);
		mira(Principal.getGrid().getCeldasViewatPos(2));
		Intent[] calibrar = new Intent[1];
		TableroPrueba.espera(() -> (calibrar[0] = shadowOf(app).getNextStartedActivity()) != null
				&& calibrar[0].getComponent().getClassName().equals(CalibracionActivity.class.getName()));
		principal.pause();
		ETClientApi.lookAt(50, 50);
		CalibracionActivity calibracion = Robolectric.buildActivity(CalibracionActivity.class, calibrar[0]).setup().get();
		muestraHasta(calibracion, calibracion::isFinishing);
		assertTrue(QLFragment.isCalibrated);
		assertTrue(QLFragment.calibrationFile().exists());

		QLFragment.isCalibrated = false; // the next start loads it
		new QLFragment().loadSettings();
		assertTrue(QLFragment.isCalibrated);
	}

	@Test
	public void lasPestañasCalibranNuevePuntosGuardanLaImagenMejoranLaCalibracionYMuestranLosOjos() throws Exception {
		abre(true);
		principal.pause();
		ETClientApi.lookAt(50, 50);
		CalibracionActivity a = Robolectric.buildActivity(CalibracionActivity.class).setup().get();
		FragmentManager fragmentos = a.getFragmentManager();
		a.findViewById(R.id.radio9pt).performClick();
		a.findViewById(R.id.buttonStartCal).performClick();
		muestraHasta(a, () -> QLFragment.isCalibrated);
		assertEquals(9, QLFragment.loadedCalibration.getTargets().length);
		fragmentos.findFragmentById(R.id.fragment_container).getView()
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)); // a touch leaves the scores

		a.findViewById(R.id.btnCalibration).performClick(); // the tab again, now with its buttons on
		muestraHasta(a, () -> a.findViewById(R.id.buttonSaveScoreRender).isEnabled());
		File imagenes = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		imagenes.mkdirs();
		a.findViewById(R.id.buttonSaveScoreRender).performClick();
		assertTrue(imagenes.list()[0].matches("CalScore_\\d{6}_\\d{6}\\.png"));

		ETClientApi.lookAt(53, 48); // near the centre, 3 right and 2 up of it
		TableroPrueba.espera(() -> QLFragment.qlDevice.getFrame(500).weightedGazePoint.x == 53);
		a.findViewById(R.id.buttonUpdateCal).performClick();
		QLXYPairDouble sesgo = ReflectionHelpers.getField(QLFragment.loadedCalibration, "m_leftBias");
		muestraHasta(a, () -> sesgo.x == -3);
		assertEquals(2, sesgo.y, 1e-4);

		// Robolectric makes no Surface for the camera view, so the Eye control tab is shown but does not draw
		a.findViewById(R.id.btnEyeControl).performClick();
		muestraHasta(a, () -> fragmentos.findFragmentById(R.id.fragmentGrid) instanceof LiveViewFragment);
	}

	@Test
	public void reanudarLaMiradaConLaMiradaDejaUnSoloBucle() throws Exception {
		abre(true);
		mira(Principal.getGrid().getCeldasViewatPos(1));
		TableroPrueba.espera(Principal::getPausaMirada);
		ETClientApi.lookAt(50, 90); // the pause box resumes while the loop waits for its next frame
		TableroPrueba.espera(() -> !Principal.getPausaMirada());
		Runnable bucle = ReflectionHelpers.getField(Principal.getMirada(), "bucleMirada");
		Handler hilo = ReflectionHelpers.getField(bucle, "handler");
		int enCola = 0; // one loop is mostly waiting for a frame, not queued behind another
		for (int i = 0; i < 20; i++, Thread.sleep(25))
			if (hilo.hasCallbacks(bucle))
				enCola++;
		assertTrue(enCola < 10);
	}

	/** A press, then the finger drags on. */
	private static void toca(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 20, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 30, 30, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lasPantallasDeCalibraciónTerminanUnaVezSalenConUnToqueYSeParanAlPausar() throws Exception {
		abre(true);
		principal.pause();
		ETClientApi.lookAt(50, 50);
		ActivityController<CalibracionActivity> c = Robolectric.buildActivity(CalibracionActivity.class).setup();
		CalibracionActivity a = c.get();
		FragmentManager fragmentos = a.getFragmentManager();
		a.findViewById(R.id.btnCalibration).performClick(); // a second tab, so a touch that pops more than once shows
		shadowOf(Looper.getMainLooper()).idle();
		int pestañas = fragmentos.getBackStackEntryCount();
		a.findViewById(R.id.buttonStartCal).performClick();
		muestraHasta(a, () -> QLFragment.isCalibrated);
		View rapida = fragmentos.findFragmentById(R.id.fragment_container).getView();
		ShadowLog.clear();
		rapida.draw(new Canvas(Bitmap.createBitmap(rapida.getWidth(), rapida.getHeight(), Bitmap.Config.ARGB_8888)));
		assertTrue(ShadowLog.getLogsForTag("QL2").stream().noneMatch(l -> l.msg.startsWith("Failed to complete"))); // finished once, not again on a repaint
		toca(rapida); // leaves the scores only
		assertEquals(pestañas, fragmentos.getBackStackEntryCount());

		a.findViewById(R.id.btnCalibration).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ETClientApi.lookAway(); // a look without eyes first, then a centred one clears its text
		a.findViewById(R.id.buttonUpdateCal).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		UpdateCalFragment mejora = (UpdateCalFragment) fragmentos.findFragmentById(R.id.fragment_container);
		muestraHasta(a, () -> "-   -".equals(ReflectionHelpers.getField(mejora, "calStatusError")));
		QLFragment.qlDevice.stop(); // no frame comes: the screen does not wait for one
		QLFragment.qlDevice.getFrame(100);
		long antes = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(System.currentTimeMillis() - antes < 1000);
		TableroPrueba.espera(QLFragment.qlDevice::start);
		ETClientApi.lookAt(50, 50);
		muestraHasta(a, () -> ReflectionHelpers.<Integer>getField(mejora, "calState") >= 3);
		assertEquals("", ReflectionHelpers.getField(mejora, "calStatusError"));
		toca(mejora.getView());
		assertEquals(pestañas + 1, fragmentos.getBackStackEntryCount());
		assertFalse(mejora.StateHandler.hasMessages(0)); // left: its steps stop

		a.findViewById(R.id.buttonStartCal).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		QuickCalFragment otra = (QuickCalFragment) fragmentos.findFragmentById(R.id.fragment_container);
		c.pause(); // while its steps run; the resume starts them again
		assertFalse(otra.StateHandler.hasMessages(0));
		c.resume();
		assertTrue(otra.StateHandler.hasMessages(0));
	}

	@Test
	public void elControlOcularSePausaAntesDeSuSuperficieYCadaCambioDejaUnHilo() throws Exception {
		abre(true);
		principal.pause();
		ActivityController<CalibracionActivity> c = Robolectric.buildActivity(CalibracionActivity.class).setup();
		CalibracionActivity a = c.get();
		a.findViewById(R.id.btnEyeControl).performClick();
		muestraHasta(a, () -> a.getFragmentManager().findFragmentById(R.id.fragmentGrid) instanceof LiveViewFragment);
		LiveViewFragment ojos = (LiveViewFragment) a.getFragmentManager().findFragmentById(R.id.fragmentGrid);
		c.pause().resume(); // before the surface had a size

		QLFragment.qlDevice.stop(); // no frames: each drawing thread waits for one
		QLFragment.qlDevice.getFrame(100);
		ShadowSurfaceView.FakeSurfaceHolder superficie = shadowOf(ojos.m_surfaceView).getFakeSurfaceHolder();
		superficie.emitSurfaceChanged(0, 320, 240);
		Thread primero = ojos.m_surfaceView.thread;
		superficie.emitSurfaceChanged(0, 640, 480); // e.g. a resize
		assertFalse(primero.isAlive());
		c.pause();
	}
}

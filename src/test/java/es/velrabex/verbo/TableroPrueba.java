package es.velrabex.verbo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: makes board files in the app's own format and starts Principal on them, behind the licence check. */
public class TableroPrueba {

	/** Writes a .verbo board: a zip with the INI file "board" and the pictures under "res/", each byte XOR-coded by (length + i). */
	public static File creaTablero(String nombre, String ini, Map<String, byte[]> recursos) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("board"));
			z.write(ini.getBytes("UTF-8"));
			if (recursos != null)
				for (Map.Entry<String, byte[]> r : recursos.entrySet()) {
					z.putNextEntry(new ZipEntry("res/" + r.getKey()));
					z.write(r.getValue());
				}
		}
		byte[] datos = zip.toByteArray();
		byte clave = (byte) datos.length;
		for (int i = 0; i < datos.length; i++)
			datos[i] ^= clave++;
		File archivo = new File(Environment.getExternalStorageDirectory(), nombre);
		archivo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(archivo)) {
			out.write(datos);
		}
		return archivo;
	}

	/** Grants the runtime permissions the app asks for at its first start, as the user would. */
	public static void concedePermisos() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
	}

	/** Starts Principal on the board (arranca) and waits for the home page. */
	public static ActivityController<Principal> abre(File tablero) {
		ActivityController<Principal> c = arranca(tablero);
		espera(() -> Principal.getGrid() != null && Principal.getGrid().getChildCount() > 0);
		return c;
	}

	/** Starts Principal with the board (or none) as intent extra and goes on from inicio, as the app does after a valid licence. */
	public static ActivityController<Principal> arranca(File tablero) {
		// a new process: no board in memory and no earlier press (Principal keeps both in statics)
		Principal.tablero = null;
		Principal.historialSaltos = null;
		Principal.setTiempoUltimaPulsacion(0);
		concedePermisos();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Principal.class);
		if (tablero != null)
			intent.putExtra(Utilidades.extraTablero, tablero.getAbsolutePath());
		ActivityController<Principal> c = Robolectric.buildActivity(Principal.class, intent).setup();
		c.get().inicio(false);
		return c;
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads), at most 30 s. */
	public static void espera(BooleanSupplier condicion) {
		long fin = System.currentTimeMillis() + 30000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.getAsBoolean())
				return;
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		} while (System.currentTimeMillis() < fin);
		throw new AssertionError("condición no alcanzada");
	}

	/** The TTS engines of the message and scan players finish starting, as Android's TTS service would (Robolectric never calls onInit): voice, rate and utterance id are set, so speech ends when the main looper runs. */
	public static void vozLista() {
		for (Object reproductor : new Object[] { Principal.repMensajes, Principal.repBarrido }) {
			try {
				java.lang.reflect.Field f = reproductor.getClass().getDeclaredField("tts");
				f.setAccessible(true);
				shadowOf((android.speech.tts.TextToSpeech) f.get(reproductor)).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		espera(() -> true);
	}
}

/*
 * Drives one start of the app the way a launcher would, then dumps what ends up on screen.
 * Principal is built with a launcher intent and the main looper is drained. Each activity the app
 * starts in turn is built and set up by hand, so the screen reported is the last one reached. That
 * activity's view tree, and the latest dialog if it is still showing, are walked recursively to
 * print their texts, and the window is drawn into a bitmap saved as a PNG.
 */
package es.velrabex.verbo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): launches Principal as Android's launcher would, optionally with -Dtablero=<board file>,
 * lets the main looper run, prints the texts on screen and writes the window to target/pantalla.png.
 * Robolectric is the host; not part of the test run (excluded in pom.xml).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {
	@Test
	public void arranca() throws Exception {
		// The permissions are granted before the activity is built, so the start runs the same way
		// each time.
		TableroPrueba.concedePermisos();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), Principal.class);
		if (System.getProperty("tablero") != null)
			intent.putExtra(Utilidades.extraTablero, new File(System.getProperty("tablero")).getAbsolutePath());
		Activity actividad = Robolectric.buildActivity(Principal.class, intent).setup().get();
		// With a condition that already holds, the wait only runs the pending main-looper work;
		// the one-second sleep lets background threads post results, which the second pass then
		// delivers.
		TableroPrueba.espera(() -> true);
		Thread.sleep(1000);
		TableroPrueba.espera(() -> true);
		// an activity that the app starts is started by the host, as Android would
		Intent siguiente;
		// The loop stops at the first intent without a component (for example a chooser or a view
		// action), because only an explicit class can be built here.
		while ((siguiente = shadowOf(actividad).getNextStartedActivity()) != null && siguiente.getComponent() != null) {
			// The newly built activity replaces the current one, so its decor view is what gets
			// printed and captured.
			actividad = Robolectric.buildActivity(Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class), siguiente).setup().get();
			TableroPrueba.espera(() -> true);
		}
		View raiz = actividad.getWindow().getDecorView();
		System.out.println("Pantalla: " + actividad.getClass().getSimpleName());
		imprimeTextos(raiz);
		// Only the most recent dialog is checked, and only if it is still showing.
		Dialog dialogo = ShadowDialog.getLatestDialog();
		if (dialogo != null && dialogo.isShowing()) {
			System.out.println("Diálogo:");
			imprimeTextos(dialogo.getWindow().getDecorView());
		}
		// createBitmap rejects a zero width or height, so a view that was never laid out still
		// gets a 1×1 bitmap.
		Bitmap imagen = Bitmap.createBitmap(Math.max(raiz.getWidth(), 1), Math.max(raiz.getHeight(), 1), Bitmap.Config.ARGB_8888);
		raiz.draw(new Canvas(imagen));
		// The target folder must already exist under the working directory, or opening the stream
		// fails.
		File png = new File(System.getProperty("user.dir"), "target/pantalla.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Captura: " + png);
	}

	/**
	 * Depth-first walk. A view that is not VISIBLE (INVISIBLE or GONE) hides its whole subtree,
	 * because the method returns before recursing.
	 */
	private static void imprimeTextos(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// A TextView with text prints that text. Only when the text is empty does its hint print,
		// in brackets, which is how empty EditText fields show up.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		else if (v instanceof TextView && ((TextView) v).getHint() != null)
			System.out.println("  [" + ((TextView) v).getHint() + "]");
		// Children are visited after the parent has printed, so a parent's text comes before its
		// children's.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				imprimeTextos(((ViewGroup) v).getChildAt(i));
	}
}

/*
 * Robolectric tests run Principal end to end on boards built on the fly. The ini helper turns page
 * arrays into board INI text, TableroPrueba.creaTablero packs it into a coded zip on external
 * storage, and abre starts Principal on that file and reports the media and TextToSpeech engines
 * ready. Cells are touched with toca, which sends a finger down and up and then runs the main
 * looper. What the user sees is read back through textos, barra and habladas. Principal keeps its
 * grid, bar, board and players in static fields, which these helpers read after each start. The
 * later tests check the rules underneath: page order, the coded-zip reader, error messages and the
 * parts of the bar.
 */
package es.velrabex.verbo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.*;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.*;
import android.widget.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.*;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The boards (issue 6): open, show, speak, navigate, type and predict, edit the bar, ghost cells; and the rules they rest on. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "es")
public class TableroTest {

	// ---- helpers: board INI, start, touch, what the user sees ----

	/** A page: its header keys ("index=0;tab=0") then cells "row,col,text[;key=value]... [/ Command[;key=value]...]...". */
	private static String[] pag(String cabecera, String... celdas) {
		// The header stays at index 0, so ini reads cells from index 1 onward.
		return Stream.concat(Stream.of(cabecera), Stream.of(celdas)).toArray(String[]::new);
	}

	private static String ini(String[]... paginas) {
		// Every board gets the same two cell styles, Default and Redondo, which cells pick through
		// style=; page shadows are off.
		StringBuilder s = new StringBuilder("[File]\nformat_Version=1\n[Board]\nn_pages=" + paginas.length + "\nn_cell_styles=2\n"
				+ "[CellStyle1]\nname=Default\nbg_color=FFFFFFFF\noutline_color=404040FF\noutline_thickness=4\nshape=roundrect\nroundness=0.2\n"
				+ "[CellStyle2]\nname=Redondo\nbg_color=FFE0A0FF\noutline_color=A06000FF\noutline_thickness=4\nshape=circle\n"
				+ "[PageStyle]\nshadows=false\n");
		for (int p = 0; p < paginas.length; p++) {
			String pg = "Page" + (p + 1);
			// The grid size starts at 1 by 1 and grows to the largest index plus one, so cells at
			// "0,3" and "1,0" give 2 rows and 4 columns.
			int filas = 1, cols = 1;
			StringBuilder cs = new StringBuilder();
			for (int c = 1; c < paginas[p].length; c++) {
				// Example: "0,1,agua / CmdSay;use_sound=true" splits into the cell part "0,1,agua"
				// and one command, "CmdSay;use_sound=true".
				String[] partes = paginas[p][c].split(" / ");
				// Only the first ';' splits, so cab[1] keeps all the extra keys of the cell, later
				// written one per line.
				String[] cab = partes[0].split(";", 2);
				// The limit of 3 keeps commas inside the text, and an empty text such as "0,2,"
				// still gives an empty rc[2].
				String[] rc = cab[0].split(",", 3);
				filas = Math.max(filas, Integer.parseInt(rc[0]) + 1);
				cols = Math.max(cols, Integer.parseInt(rc[1]) + 1);
				// Cell sections are numbered from 1 within the page, for example Page2Cell1, and
				// their commands become Page2Cell1Command1 and so on.
				String cel = pg + "Cell" + c;
				cs.append("[" + cel + "]\nrow=" + rc[0] + "\ncol=" + rc[1] + "\ntext=" + rc[2] + "\n"
						+ (cab.length > 1 ? cab[1].replace(';', '\n') + "\n" : "") + "n_commands=" + (partes.length - 1) + "\n");
				for (int k = 1; k < partes.length; k++)
					cs.append("[" + cel + "Command" + k + "]\ncommand=" + partes[k].replace(';', '\n') + "\n");
			}
			// The page section is written after its cells are scanned, because n_rows and n_cols
			// need the largest indexes; a header such as "index=7;tab=1" becomes two lines.
			s.append("[" + pg + "]\n" + paginas[p][0].replace(';', '\n') + "\nn_rows=" + filas + "\nn_cols=" + cols
					+ "\nn_cells=" + (paginas[p].length - 1) + "\n").append(cs);
		}
		return s.toString();
	}

	private static File tablero(String nombre, Map<String, byte[]> recursos, String[]... paginas) throws Exception {
		return TableroPrueba.creaTablero(nombre, ini(paginas), recursos);
	}

	/** Starts Principal on the board; the host's media system plays any file for a second and its TextToSpeech engine reports ready. */
	private static Principal abre(File tablero) {
		// Every media source reports a 1000 ms length and no preparation delay, so the zero-filled
		// sound files can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Principal p = TableroPrueba.abre(tablero).get();
		// Robolectric never calls onInit, so the message player's engine is told here that it
		// started, and the looper then runs the work that was waiting for it.
		shadowOf(Principal.repMensajes.getTTS()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		TableroPrueba.espera(() -> true);
		return p;
	}

	/** A finger on the touch screen: down and up, then a moment passes. */
	private static void toca(View v) {
		for (int accion : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Both events are at (1,1) with time 0 and are marked as touchscreen input, as a real
			// finger's would be.
			MotionEvent e = MotionEvent.obtain(0, 0, accion, 1, 1, 0);
			e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			v.dispatchTouchEvent(e);
		}
		// Half a second of looper time passes, so work the touch posts with a delay runs before
		// the next check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		TableroPrueba.espera(() -> true);
	}

	private static void toca(String texto) {
		toca(celda(texto));
	}

	private static CeldaView celda(String texto) {
		// The failure message lists every text on the page, so a missing cell shows what was there
		// instead.
		assertTrue(texto + " in " + textos(), textos().contains(texto));
		// Grid children come in the same order as textos(), so the index of the text is the index
		// of the view; with duplicate texts the first one wins.
		return (CeldaView) Principal.getGrid().getChildAt(textos().indexOf(texto));
	}

	private static List<String> textos() {
		List<String> t = new ArrayList<>();
		Grid g = Principal.getGrid();
		for (int i = 0; i < g.getChildCount(); i++)
			t.add(((CeldaView) g.getChildAt(i)).getTexto());
		return t;
	}

	private static List<String> barra() {
		List<String> t = new ArrayList<>();
		ViewGroup lista = Principal.getBarra().findViewById(R.id.lista);
		for (int i = 0; i < lista.getChildCount(); i++)
			t.add(((ElementoBarraView) lista.getChildAt(i)).getTexto());
		return t;
	}

	private static List<String> habladas() {
		return shadowOf(Principal.repMensajes.getTTS()).getSpokenTextList();
	}

	// ---- the jobs ----

	@Test
	public void abreDesdeElMenuPorExtraYElUltimoAlVolver() throws Exception {
		// one storage root, as on a device: the volume that the chooser scans holds the external storage
		String volumen = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0].getPath();
		// Cuts the app's external files path at "/Android/data", so "/sd/Android/data/pkg/files"
		// gives "/sd", and boards written to external storage sit on the volume the chooser scans.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(volumen.substring(0, volumen.lastIndexOf("/Android/data"))));
		File uno = tablero("Tableros/uno.verbo", null, pag("index=0", "0,0,uno / CmdSay"));
		File dos = tablero("Tableros/Otros/dos.verbo", null, pag("index=0", "0,0,dos / CmdSay"));
		Principal p = abre(uno);
		assertEquals(Arrays.asList("uno"), textos());

		// A back press, down then up, opens the main menu dialog that is checked next.
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The row view for item 1 is built from the menu's adapter so that its label can be
		// checked before the click.
		View opcion = menu.getListView().getAdapter().getView(1, null, menu.getListView());
		assertEquals(p.getString(R.string.abrir_tablero), ((TextView) opcion.findViewById(R.id.texto)).getText().toString());
		shadowOf(menu).clickOnItem(1);
		// The chooser was started for a result; its intent is used both to build AbrirArchivo and
		// to send the result back.
		ShadowActivity.IntentForResult pedido = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(AbrirArchivo.class.getName(), pedido.intent.getComponent().getClassName());

		// the chooser, refreshed by the user, lists each folder before its boards
		AbrirArchivo elige = Robolectric.buildActivity(AbrirArchivo.class, pedido.intent).setup().get();
		shadowOf(elige).clickMenuItem(R.id.accion_actualizar);
		ListView lista = elige.getListView();
		// Two boards and their two folders make four rows; the list fills after the refresh, so
		// the test waits for it.
		TableroPrueba.espera(() -> lista.getCount() == 4);
		int posDos = -1;
		File carpeta = null;
		// Each file row must come after the folder row it belongs to: its parent is compared with
		// the last folder seen.
		for (int i = 0; i < 4; i++) {
			File f = (File) lista.getItemAtPosition(i);
			if (f.isDirectory())
				carpeta = f;
			else
				assertEquals(f.getParentFile().getCanonicalPath(), carpeta.getCanonicalPath());
			if (f.getName().equals("dos.verbo"))
				posDos = i;
		}
		lista.performItemClick(lista.getAdapter().getView(posDos, null, lista), posDos, posDos);
		assertEquals(Activity.RESULT_OK, shadowOf(elige).getResultCode());
		assertTrue(elige.isFinishing());
		// The result is delivered by hand because no real activity stack links the two activities.
		shadowOf(p).receiveResult(pedido.intent, shadowOf(elige).getResultCode(), shadowOf(elige).getResultIntent());
		TableroPrueba.espera(() -> textos().equals(Arrays.asList("dos")));
		assertEquals(dos.getAbsolutePath(), Principal.getPathTableroAbierto());

		// next start, no board given: the last one opens again
		abre(null);
		// The second start carries no board in its intent, yet the board chosen last comes back.
		assertEquals(Arrays.asList("dos"), textos());
	}

	@Test
	public void laPaginaDeInicioMuestraTextosImagenesColoresFormasYHora() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40 by 40 PNG made with the JVM's ImageIO serves as the picture of the "hola" cell.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		abre(tablero("Ver/ver.verbo", Collections.singletonMap("hola.png", png.toByteArray()), pag("index=0", "0,0,hola;picture=hola.png / CmdSay",
				"0,1,sí;style=Redondo / CmdSay", "0,2,;text_content=TextContentDateTime / CmdSay", "0,3,sin")));
		List<String> t = textos();
		assertEquals(Arrays.asList("hola", "sí"), t.subList(0, 2));
		// The date-time cell shows hours and minutes, for example 9:05 or 21:05, not a fixed text.
		assertTrue(t.get(2), t.get(2).matches("\\d{1,2}:\\d{2}"));
		assertEquals("sin", t.get(3));
		ImageView imagen = celda("hola").findViewById(R.id.imagen);
		assertEquals(View.VISIBLE, imagen.getVisibility());
		assertTrue(imagen.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.GONE, celda("sí").findViewById(R.id.imagen).getVisibility());
		// fill and outline from the cell style (RRGGBBAA); a rounded rectangle fills the tall cell, a circle does not
		int[][] colores = { { 0xFFFFFFFF, 0xFF404040 }, { 0xFFFFE0A0, 0xFFA06000 } };
		String[] celdas = { "hola", "sí" };
		for (int i = 0; i < 2; i++) {
			LayerDrawable fondo = (LayerDrawable) celda(celdas[i]).getBackground();
			// Layer 0 is the fill and layer 1 the outline; the style's 404040FF in RRGGBBAA
			// becomes 0xFF404040 in Android's ARGB.
			assertEquals(colores[i][0], ((ShapeDrawable) fondo.getDrawable(0)).getPaint().getColor());
			assertEquals(colores[i][1], ((ShapeDrawable) fondo.getDrawable(1)).getPaint().getColor());
			RectF forma = new RectF();
			((Path) ReflectionHelpers.getField(((ShapeDrawable) fondo.getDrawable(0)).getShape(), "mPath")).computeBounds(forma, true);
			// Only the circle's path bounds come out square, so the expected value is true just
			// for i == 1, the Redondo cell.
			assertEquals(celdas[i], i == 1, forma.height() == forma.width());
		}
		// the time cell says the time it shows
		toca(t.get(2));
		assertEquals(Arrays.asList(t.get(2)), habladas());
	}

	@Test
	public void tocarCeldaDecirLaPoneEnLaBarraYLaHablaOSuenaSuSonido() throws Exception {
		List<ShadowMediaPlayer> reproductores = new ArrayList<>();
		// Every MediaPlayer that gets created leaves its shadow in this list, so the test can see
		// whether any of them reached STARTED.
		ShadowMediaPlayer.setCreateListener((mp, sombra) -> reproductores.add(sombra));
		abre(tablero("Decir/decir.verbo", Collections.singletonMap("agua.wav", new byte[64]), pag("index=0", "0,0,Hola / CmdSay",
				"0,1,agua / CmdSay;use_sound=true;sound=agua.wav")));
		toca("Hola");
		assertEquals(Arrays.asList("Hola"), barra());
		// The bar keeps the cell text "Hola", while the engine is given "hola" in lower case.
		assertEquals(Arrays.asList("hola"), habladas());
		assertFalse(reproductores.stream().anyMatch(r -> r.getState() == ShadowMediaPlayer.State.STARTED));
		toca("agua");
		assertEquals(Arrays.asList("Hola", "agua"), barra());
		// The sound cell adds its text to the bar but sends nothing to speech; a player starts
		// instead.
		assertEquals(Arrays.asList("hola"), habladas());
		assertTrue(reproductores.stream().anyMatch(r -> r.getState() == ShadowMediaPlayer.State.STARTED));
	}

	@Test
	public void navegaPorPaginasYAbreOtrosTableros() throws Exception {
		// otro lives in Nav/sub, and its "arriba" cell climbs back with ../ to Nav/main.verbo.
		File otro = tablero("Nav/sub/otro.verbo", null, pag("index=0", "0,0,otro", "0,1,arriba / CmdOpenBoard;filename=../main.verbo;filename_is_relative=true"));
		// main is written after otro so that its absolute command can hold otro's full path.
		File main = new File(otro.getParentFile().getParentFile(), "main.verbo");
		tablero("Nav/main.verbo", null,
				pag("index=0", "0,0,inicio", "0,1,a7 / CmdJump;page_index=7", "0,2,sub / CmdOpenBoard;filename=sub/otro.verbo;filename_is_relative=true",
						"0,3,abs / CmdOpenBoard;filename=" + otro.getAbsolutePath()),
				pag("index=7;tab=1", "0,0,siete", "0,1,sig / CmdJumpNext", "0,2,atrás / CmdJumpBack"),
				pag("index=3;tab=1", "0,0,tres", "0,1,ant / CmdJumpPrev", "0,2,atrás / CmdJumpBack", "0,3,casa / CmdJumpHome"));
		abre(main);
		// page 7, then the next in file order (3), back to the previous (7), back in history (3), home
		String[][] pasos = { { "a7", "siete" }, { "sig", "tres" }, { "ant", "siete" }, { "atrás", "tres" }, { "casa", "inicio" } };
		// With file order 0, 7, 3 the visits run 0, 7, 3, 7; going back in history from that
		// second 7 lands on 3.
		for (String[] paso : pasos) {
			toca(paso[0]);
			assertEquals(paso[1], textos().get(0));
		}
		// another board: relative to this board's folder, then "../", then an absolute path
		String[][] tableros = { { "sub", "otro" }, { "arriba", "inicio" }, { "abs", "otro" } };
		for (String[] paso : tableros) {
			toca(paso[0]);
			// Opening a board takes longer than a page jump, so the check waits for the new first
			// cell.
			TableroPrueba.espera(() -> textos().get(0).equals(paso[1]));
		}
	}

	@Test
	public void escribeLetrasYEligePrediccion() throws Exception {
		File f = tablero("Escribe/escribe.verbo", null, pag("index=0", "0,0,h / CmdType", "0,1,o / CmdType", "0,2,a / CmdType", "0,3,l / CmdType",
				"1,0,;text_content=TextContentTextPredict / CmdSay", "1,1,;text_content=TextContentTextPredict / CmdSay",
				"1,2,más / CmdShowMoreTextPredict"));
		abre(f);
		toca("h");
		toca("o");
		assertEquals(Arrays.asList("ho"), barra());
		// the dictionary's words for "ho" come one cell at a time, the typed text in the last cell; "más" goes round them all
		List<String> diccionario = new ArrayList<>();
		// The expected words come from the same dicts/es asset, in file order, keeping the lines
		// that start with "ho".
		try (BufferedReader r = new BufferedReader(new InputStreamReader(RuntimeEnvironment.getApplication().getAssets().open("dicts/es"), "UTF-8"))) {
			for (String linea; (linea = r.readLine()) != null;)
				if (linea.startsWith("ho"))
					diccionario.add(linea);
		}
		List<String> vistas = new ArrayList<>();
		// There is one more press than there are words, so the last view shows what comes after
		// the final word.
		for (int i = 0; i <= diccionario.size(); i++) {
			// Index 5 is the second prediction cell, which keeps showing "+" and the typed text
			// while the first one cycles.
			assertEquals("+ho", textos().get(5));
			vistas.add(textos().get(4));
			toca("más");
		}
		assertEquals(diccionario, vistas.subList(0, diccionario.size()));
		assertEquals(diccionario.get(0), vistas.get(diccionario.size()));
		String palabra = textos().get(4);
		toca(palabra);
		// Choosing the word replaces the typed "ho" in the bar, so the word is its only element.
		assertEquals(Arrays.asList(palabra), barra());
		assertEquals(palabra, habladas().get(habladas().size() - 1));
		// a word of the user's own: typed, chosen with "+", and offered first at the next start
		for (String letra : new String[] { "h", "o", "a", "l" })
			toca(letra);
		// The second prediction cell offers the typed letters as "+hoal", and touching it takes
		// them as a new word.
		toca("+hoal");
		assertEquals(Arrays.asList(palabra, "hoal"), barra());
		// Starting the same board again shows hoal first for "ho", ahead of the dictionary words.
		abre(f);
		toca("h");
		toca("o");
		assertEquals(Arrays.asList("hoal", "+ho"), textos().subList(4, 6));
	}

	@Test
	public void palabraPropiaQuedaEnElArchivoDelUsuario() throws Exception {
		abre(tablero("Propia/propia.verbo", null, pag("index=0", "0,0,h / CmdType", "0,1,o / CmdType", "0,2,a / CmdType", "0,3,l / CmdType",
				"1,0,;text_content=TextContentTextPredict / CmdSay", "1,1,;text_content=TextContentTextPredict / CmdSay")));
		for (String letra : new String[] { "h", "o", "a", "l" })
			toca(letra);
		toca("+hoal");
		// what the next start reads: the user's preferences file on disk
		File prefs = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(),
				"shared_prefs/" + Principal.misPreferencias.getArchivoUsuario() + ".xml");
		// Each poll rereads the file, and a file that can't be read yet counts as not written.
		TableroPrueba.espera(() -> {
			try {
				return new String(Files.readAllBytes(prefs.toPath()), "UTF-8").contains("<string>hoal</string>");
			} catch (IOException e) {
				return false;
			}
		});
	}

	@Test
	public void prefijoConTildeDaSusPalabras() throws Exception {
		abre(tablero("Tilde/tilde.verbo", null, pag("index=0", "0,0,m / CmdType", "0,1,á / CmdType",
				"1,0,;text_content=TextContentTextPredict / CmdSay", "1,1,;text_content=TextContentTextPredict / CmdSay")));
		Diccionario d = Principal.getDiccionario();
		// The check compares references, so it waits until palabrasNorm is a list other than
		// palabras itself.
		TableroPrueba.espera(() -> d.palabrasNorm != d.palabras); // the words without accents are ready
		toca("m");
		toca("á");
		// The accented prefix "má" gets the word "más", with "+má" after it.
		assertEquals(Arrays.asList("más", "+má"), textos().subList(2, 4));
	}

	@Test
	public void editaLaBarraYLaLee() throws Exception {
		abre(tablero("Barra/barra.verbo", null, pag("index=0", "0,0,yo / CmdSay", "0,1,quiero / CmdSay", "0,2,a / CmdType",
				"1,0,borrar / CmdBackspaceBar", "1,1,limpiar / CmdClearBar", "1,2,leer / CmdReadBar")));
		// Said words each add one element, but the two typed "a" join into "aa" as one element.
		for (String c : new String[] { "yo", "quiero", "a", "a" })
			toca(c);
		assertEquals(Arrays.asList("yo", "quiero", "aa"), barra());
		// Backspace removes one letter, and once "a" is gone the whole element goes with it.
		toca("borrar");
		assertEquals(Arrays.asList("yo", "quiero", "a"), barra());
		toca("borrar");
		assertEquals(Arrays.asList("yo", "quiero"), barra());
		int antes = habladas().size();
		toca("leer");
		// Touching the bar itself reads it as well, so the same sentence is spoken twice.
		toca(Principal.getBarra().findViewById(R.id.contenedor));
		assertEquals(Arrays.asList("yo quiero", "yo quiero"), habladas().subList(antes, habladas().size()));
		toca("limpiar");
		assertEquals(Collections.emptyList(), barra());
	}

	@Test
	public void celdaFantasmaSeAtenuaOSeOculta() throws Exception {
		// adiós runs CmdSay and then CmdGhostCell; fuera has only the ghost command, with
		// hide_completely.
		abre(tablero("Fantasma/f.verbo", null, pag("index=0", "0,0,adiós / CmdSay / CmdGhostCell", "0,1,fuera / CmdGhostCell;hide_completely=true")));
		toca("adiós");
		assertEquals(0.5f, celda("adiós").getAlpha(), 0f);
		toca("adiós");
		// After two touches adiós is in the bar only once, so the dimmed cell did not say it a
		// second time.
		assertEquals(Arrays.asList("adiós"), barra());
		toca("fuera");
		// hide_completely takes alpha down to 0 instead of 0.5.
		assertEquals(0f, celda("fuera").getAlpha(), 0f);
	}

	@Test
	public void letrasTrasUnaPaginaSinBarraNoSePierden() throws Exception {
		// The Page2Style section with bar_height=0 is added after the generated INI, so page 2 has
		// no bar.
		abre(TableroPrueba.creaTablero("SinBarra/s.verbo", ini(pag("index=0", "0,0,h / CmdType", "0,1,o / CmdType", "0,2,ir / CmdJump;page_index=1"),
				pag("index=1", "0,0,volver / CmdJump;page_index=0")) + "[Page2Style]\nbar_height=0\n", null));
		toca("h");
		toca("ir"); // a page without the bar: the bar is emptied
		assertEquals(View.GONE, Principal.getBarra().getVisibility());
		toca("volver");
		toca("o");
		// Only "o" is in the bar: the "h" typed before the jump is gone, and "o" starts a new
		// element.
		assertEquals(Arrays.asList("o"), barra());
	}

	@Test
	public void relojQueVuelveASuSitioSigueConUnSoloTic() throws Exception {
		abre(tablero("Reloj/r.verbo", null, pag("index=0", "0,0,;text_content=TextContentDateTime / CmdSay", "0,1,b")));
		CeldaView reloj = (CeldaView) Principal.getGrid().getChildAt(0);
		Grid g = Principal.getGrid();
		g.removeView(reloj); // a quick layout change takes the clock off the window and puts it back
		g.addView(reloj, 0);
		TableroPrueba.espera(() -> true);
		int tics = 0;
		// Walks the main looper's message queue through its hidden fields and counts callbacks
		// whose class name starts with TextViewFuente's, so nested and lambda classes count too.
		for (Object m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
			Object r = ReflectionHelpers.getField(m, "callback");
			if (r != null && r.getClass().getName().startsWith(TextViewFuente.class.getName()))
				tics++;
		}
		assertEquals(1, tics);
	}

	@Test
	public void posicionEnUnaPaginaAunSinTamanio() throws Exception {
		abre(tablero("Cero/c.verbo", null, pag("index=0", "0,0,uno")));
		// Page 0 is loaded again with the pair {0, 0}.
		Principal.getGrid().cargaPagina(Principal.tablero.getPaginaByIndex(0), new int[] { 0, 0 }); // as before the first layout
		int[] p = new int[2];
		Principal.getGrid().getLocationInWindow(p);
		// A point 5 px inside the grid's corner finds no cell, and null comes back.
		assertNull(Principal.findViewAt(p[0] + 5, p[1] + 5));
	}

	// ---- the rules they rest on ----

	/** A file that is no coded zip at all. */
	@Test
	public void conjugaLosVerbosDelTablero() throws Exception {
		// conj2 is only used at the end, when it is opened as if from the menu.
		File otro = tablero("conj2.verbo", null, pag("index=0", "0,0,comer;grammar_category=verb / CmdSay"));
		Principal p = abre(tablero("conj.verbo", null, pag("index=0",
				"0,0,nosotros;grammar_category=noun;noun_person=first;noun_number=plural / CmdSay",
				"0,1,querer;grammar_category=verb;lang=es / CmdSay",
				"0,2,ellos / CmdConjugate;person=third;number=plural;tense=present")));
		assertEquals("querer", celda("querer").getTexto());
		toca("nosotros");
		// Touching the first-person plural noun turns querer into queremos on the verb cell.
		assertEquals(Arrays.asList("nosotros", "queremos", "ellos"), textos());
		toca("queremos");
		assertEquals("queremos", habladas().get(habladas().size() - 1));
		assertEquals(Arrays.asList("nosotros", "queremos"), barra());
		assertEquals("querer", textos().get(1)); // back to infinitive after it is said
		toca("ellos");
		// The command cell sets third person plural present without a noun, giving quieren.
		assertEquals("quieren", textos().get(1));

		// a board opened from the menu starts again in the infinitive
		p.onActivityResult(Principal.ACTIVITY_ABRIR_TABLERO, Activity.RESULT_OK, new android.content.Intent().putExtra(Utilidades.extraTablero, otro.getAbsolutePath()));
		TableroPrueba.espera(() -> textos().equals(Arrays.asList("comer")));
	}

	private static File roto(String nombre) throws Exception {
		// The file holds a short plain sentence, which the reader should not accept as a coded
		// zip.
		return Files.write(new File(Environment.getExternalStorageDirectory(), nombre).toPath(), "no es un tablero".getBytes("UTF-8")).toFile();
	}

	@Test
	public void zipCodificadoSeAbreEnSuCarpetaOFallaSiEstaDaniado() throws Exception {
		// The resource sub/a.bin goes under res/, so unpacking has to create res/sub as well.
		File f = TableroPrueba.creaTablero("Zip/z.verbo", "[Board]\nn_pages=1\n", Collections.singletonMap("sub/a.bin", new byte[300]));
		File destino = new File(f.getParentFile(), "out");
		destino.mkdirs();
		Utilidades.unpackCodZip(f, destino.getPath() + "/", null);
		assertEquals("[Board]\nn_pages=1\n", new String(Files.readAllBytes(new File(destino, "board").toPath()), "UTF-8"));
		// 300 bytes went in and 300 came out, so the nested entry was written whole.
		assertEquals(300, new File(destino, "res/sub/a.bin").length());
		// an entry that would land outside the folder, and a file that is no coded zip, are errors
		File[] malos = { TableroPrueba.creaTablero("Zip/fuera.verbo", "", Collections.singletonMap("../../fuera", new byte[1])), roto("Zip/roto.verbo") };
		for (File malo : malos) {
			try {
				Utilidades.unpackCodZip(malo, destino.getPath() + "/", null);
				// Getting here means no IOException was thrown, so the test fails with the file's
				// name.
				fail(malo.getName());
			} catch (IOException e) {
			}
		}
		assertFalse(new File(f.getParentFile(), "fuera").exists());
	}

	@Test
	public void tableroQueFaltaODaniadoDaElMensajeDeLaApp() throws Exception {
		// Each cell opens a sibling file by relative name, appended after this shared command
		// text.
		String cmd = " / CmdOpenBoard;filename_is_relative=true;filename=";
		File bueno = tablero("Err/bueno.verbo", null, pag("index=0", "0,0,falta" + cmd + "falta.verbo", "0,1,roto" + cmd + "roto.verbo",
				"0,2,versión" + cmd + "version.verbo", "0,3,número" + cmd + "numero.verbo"));
		roto("Err/roto.verbo");
		// format_Version=7 gets the app's unsupported-version message, while the other broken
		// files get the cannot-open message.
		TableroPrueba.creaTablero("Err/version.verbo", "[File]\nformat_Version=7\n", null);
		// n_pages is not a number.
		TableroPrueba.creaTablero("Err/numero.verbo", "[Board]\nn_pages=uno\n", null);
		Principal p = abre(bueno);
		String imposible = p.getString(R.string.imposible_abrir_archivo);
		String[][] casos = { { "falta", imposible }, { "roto", imposible }, { "versión", p.getString(R.string.version_archivo_no_soportada) },
				{ "número", imposible } };
		for (String[] caso : casos) {
			toca(caso[0]);
			TableroPrueba.espera(() -> caso[1].equals(ShadowToast.getTextOfLatestToast()));
			ShadowToast.reset();
			// After each failure, the board saved as the last one opened is still the good one.
			assertEquals(bueno.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(p).getString(Utilidades.extraTablero, null));
			// The good board's four cells are still on screen.
			assertEquals(caso[0], 4, textos().size());
		}
	}

	/** The main menu shows and can't be cancelled, as when no board is open. */
	private static boolean menu() {
		// The dialog has to be Principal's own, be the one shown last, be open and not be
		// cancelable.
		return Principal.dialogo != null && Principal.dialogo == ShadowDialog.getLatestDialog() && Principal.dialogo.isShowing()
				&& !shadowOf(Principal.dialogo).isCancelable();
	}

	/** A board whose page 2 has a number that isn't one: page 1 reads, then the read fails. */
	private static File mitad(String nombre) throws Exception {
		return tablero(nombre, null, pag("index=0", "0,0,uno"), pag("index=1", "0,0,dos;col_span=dos"));
	}

	/** A new process (each test class has its own JVM): JUnit's name order runs this before this class's other starts, while the tracker is still being built. */
	@Test
	public void primerArranqueSinTableroDaElMenu() {
		TableroPrueba.arranca(null);
		// menu() is polled until the dialog has opened.
		TableroPrueba.espera(TableroTest::menu);
	}

	@Test
	public void tableroDaniadoAlArrancarDaElMensajeYElMenu() throws Exception {
		// arranca is used instead of abre, because abre would wait for cells that never appear.
		Principal p = TableroPrueba.arranca(mitad("Mitad/mitad.verbo")).get();
		TableroPrueba.espera(() -> p.getString(R.string.imposible_abrir_archivo).equals(ShadowToast.getTextOfLatestToast()) && menu());
		// The grid is left empty rather than showing the pages read before the failure.
		assertEquals(0, Principal.getGrid().getChildCount());
	}

	@Test
	public void tableroDaniadoDesdeOtroDejaEseEnteroConSusImagenes() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		String cmd = " / CmdOpenBoard;filename_is_relative=true;filename=";
		abre(tablero("Bien/bien.verbo", Collections.singletonMap("hola.png", png.toByteArray()), pag("index=0", "0,0,hola;picture=hola.png",
				"0,1,mitad" + cmd + "mitad.verbo", "0,2,versión" + cmd + "version.verbo")));
		// The broken boards are written after the good one has opened; they are read only when
		// their cells are touched.
		mitad("Bien/mitad.verbo");
		TableroPrueba.creaTablero("Bien/version.verbo", "[File]\nformat_Version=2\n", null);
		for (String c : new String[] { "mitad", "versión" }) {
			toca(c);
			// Any toast will do; its text is not checked here.
			TableroPrueba.espera(() -> ShadowToast.getTextOfLatestToast() != null);
			ShadowToast.reset();
			TableroPrueba.espera(() -> true);
			// After each failed open the good board is still whole, down to its decoded picture.
			assertEquals(Arrays.asList("hola", "mitad", "versión"), textos());
			assertTrue(c, ((ImageView) celda("hola").findViewById(R.id.imagen)).getDrawable() instanceof BitmapDrawable);
		}
	}

	@Test
	public void ordenDePaginasEnElArchivoYPaginaDeInicio() throws Exception {
		// The pages come in file order with indexes 4, 2 and 9; both 2 and 9 have tab=0, so the
		// home page is 9.
		abre(tablero("Orden/o.verbo", null, pag("index=4", "0,0,cuatro"), pag("index=2;tab=0", "0,0,dos"), pag("index=9;tab=0", "0,0,nueve")));
		// page 1 is home unless a later page has tab <= 0: then the last of those
		assertEquals(Arrays.asList("nueve"), textos());
		Tablero t = Principal.tablero;
		// Next and previous follow file order, not index order: after 4 comes 2, and after 2 comes
		// 9.
		assertSame(t.getPaginaByIndex(2), t.getPaginaSiguiente(4));
		assertSame(t.getPaginaByIndex(9), t.getPaginaSiguiente(2));
		assertSame(t.getPaginaByIndex(4), t.getPaginaAnterior(2));
		// Going past either end gives null.
		assertNull(t.getPaginaSiguiente(9));
		assertNull(t.getPaginaAnterior(4));
	}

	@Test
	public void laBarraUneLasPalabrasYSeparaLosSonidos() throws Exception {
		abre(tablero("Unir/unir.verbo", Collections.singletonMap("agua.wav", new byte[64]), pag("index=0", "0,0,yo / CmdSay", "0,1,quiero / CmdSay",
				"0,2,agua / CmdSay;use_sound=true;sound=agua.wav", "0,3,h / CmdType", "0,4,o / CmdType")));
		toca("yo");
		toca("quiero");
		assertEquals("yo quiero", Principal.mensajeBarra().trim());
		for (String c : new String[] { "agua", "h", "o" })
			toca(c);
		ArrayList<Boolean> esTexto = new ArrayList<>();
		ArrayList<String> contenido = new ArrayList<>();
		// leeTodo fills two parallel lists: whether each part is text, and that part's text or
		// sound path.
		Principal.getBarra().leeTodo(esTexto, contenido);
		assertEquals(Arrays.asList(true, false, true, false), esTexto);
		assertEquals("yo quiero", contenido.get(0));
		// The sound part holds the path of the unpacked file, which ends in /res/agua.wav.
		assertTrue(contenido.get(1), contenido.get(1).endsWith("/res/agua.wav"));
		assertEquals(Arrays.asList("ho", "d"), contenido.subList(2, 4));
	}
}

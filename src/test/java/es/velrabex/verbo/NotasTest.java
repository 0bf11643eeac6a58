package es.velrabex.verbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Notes (kept in the user's .vnt file) and answers, as a user keeps and reuses them from board cells. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class NotasTest {
	private ActivityController<Principal> c;

	@Before
	public void limpia() {
		// a new process: no notes or answers from an earlier test in this JVM
		Principal.getNotasUsuario().clear();
		Principal.getRespuestasUsuario().clear();
	}

	/** A small PNG whose colour tells it apart. */
	static byte[] png(int color) throws Exception {
		return png(8, 8, color * 0x102030);
	}

	/** A PNG of one colour. */
	private static byte[] png(int ancho, int alto, int rgb) throws Exception {
		BufferedImage img = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < ancho; x++)
			for (int y = 0; y < alto; y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static String celda(int p, int k, int fila, int col, String contenido, String... comandos) {
		StringBuilder s = new StringBuilder("[Page" + p + "Cell" + k + "]\nrow=" + fila + "\ncol=" + col + "\n" + contenido
				+ "\nn_commands=" + comandos.length + "\n");
		for (int j = 0; j < comandos.length; j++)
			s.append("[Page" + p + "Cell" + k + "Command" + (j + 1) + "]\ncommand=" + comandos[j] + "\n");
		return s.toString();
	}

	/** Page 1: hola, agua, sol (pictures), save note, 2 note cells, more notes, delete note, delete all, next page,
	 *  open otro.verbo; page 2: previous page. */
	private static final String NOTAS = "[File]\nformat_Version=1\n[Board]\nn_pages=2\n"
			+ "[Page1]\nindex=0\nn_rows=3\nn_cols=4\nn_cells=11\n"
			+ celda(1, 1, 0, 0, "text=hola\npicture=hola.png", "CmdSay")
			+ celda(1, 2, 0, 1, "text=agua\npicture=agua.png", "CmdSay")
			+ celda(1, 3, 0, 2, "text=sol\npicture=sol.png", "CmdSay")
			+ celda(1, 4, 0, 3, "text=guardar", "CmdSaveNote", "CmdClearBar")
			+ celda(1, 5, 1, 0, "text_content=TextContentNotes", "CmdSay")
			+ celda(1, 6, 1, 1, "text_content=TextContentNotes", "CmdSay")
			+ celda(1, 7, 1, 2, "text=más", "CmdShowMoreNotes")
			+ celda(1, 8, 2, 0, "text=borrar", "CmdDeleteNote")
			+ celda(1, 9, 2, 1, "text=borrar todas", "CmdDeleteAllNotes")
			+ celda(1, 10, 2, 2, "text=siguiente", "CmdJumpNext\nwait_speak_done=false")
			+ celda(1, 11, 2, 3, "text=otro", "CmdOpenBoard\nfilename=otro.verbo\nfilename_is_relative=true")
			+ "[Page2]\nindex=1\nn_rows=1\nn_cols=1\nn_cells=1\n"
			+ celda(2, 1, 0, 0, "text=anterior", "CmdJumpPrev\nwait_speak_done=false");

	private static Map<String, byte[]> dibujos() throws Exception {
		Map<String, byte[]> res = new HashMap<>();
		res.put("hola.png", png(1));
		res.put("agua.png", png(2));
		res.put("sol.png", png(3));
		return res;
	}

	private File tablero(String nombre, String ini) throws Exception {
		return TableroPrueba.creaTablero("Tableros/" + nombre, ini, dibujos());
	}

	private static CeldaView vista(int k) {
		return Principal.getGrid().getCeldasViewatPos(k);
	}

	/** The text the user sees in the cell k ("" when hidden). */
	private static String texto(int k) {
		return vista(k).findViewById(R.id.texto).getVisibility() == View.VISIBLE ? vista(k).getTexto() : "";
	}

	/** Says the cells given, then presses "guardar". */
	private static void guarda(int... celdas) {
		for (int k : celdas)
			ComandosTest.toca(k);
		ComandosTest.toca(3);
	}

	/** The notes file of that name in Verbo/Notas. */
	static File nota(String nombre) {
		return new File(Environment.getExternalStorageDirectory(), "Verbo/Notas/" + nombre + ".vnt");
	}

	private static File vnt() {
		return nota("Usuario");
	}

	/** The bytes of an entry of the zip, which must be there. */
	private static byte[] entrada(ZipFile z, String nombre) throws Exception {
		assertNotNull(nombre, z.getEntry(nombre));
		return z.getInputStream(z.getEntry(nombre)).readAllBytes();
	}

	/** The picture file of the element of the note, as the app keeps it (null when gone). */
	private static byte[] dibujo(int nota, int elemento) throws Exception {
		File f = new File(Principal.getNotasUsuario().get(nota).getContenido().get(elemento).getImagenPath());
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	@Test
	public void notaConDibujosDeAnchosDistintosLosMuestraTodos() throws Exception {
		Map<String, byte[]> res = dibujos();
		res.put("hola.png", png(8, 8, 0xFF0000));
		res.put("agua.png", png(24, 8, 0x0000FF));
		c = ComandosTest.abre(TableroPrueba.creaTablero("Tableros/anchos.verbo", NOTAS, res));
		guarda(0, 1);
		// the note cell shows both pictures side by side: 8 + 24 wide, the blue one on the right
		Bitmap b = ((BitmapDrawable) ((ImageView) vista(4).findViewById(R.id.imagen)).getDrawable()).getBitmap();
		assertEquals(4f, (float) b.getWidth() / b.getHeight(), 0.1f);
		assertEquals(Color.BLUE, b.getPixel(b.getWidth() * 7 / 8, b.getHeight() / 2));
	}

	@Test
	public void guardaNotaYLaDiceAlPulsarla() throws Exception {
		c = ComandosTest.abre(tablero("notas.verbo", NOTAS));
		guarda(0, 1);
		assertEquals("hola agua", texto(4));
		assertEquals(View.VISIBLE, vista(4).findViewById(R.id.imagen).getVisibility());
		assertTrue(Principal.mensajeBarra().trim().isEmpty());
		// the .vnt: a zip with the INI "board" (one page a note, one cell an element) and the pictures under res/
		try (ZipFile z = new ZipFile(vnt())) {
			File ini = File.createTempFile("notas", ".ini");
			Files.copy(z.getInputStream(z.getEntry("board")), ini.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			ArchivoIni leido = new ArchivoIni(ini.getPath());
			assertEquals(1, leido.getInt("Board", "n_pages", 0));
			assertEquals(2, leido.getInt("Page1", "n_cells", 0));
			assertEquals("agua", leido.getString("Page1Cell2", "text", ""));
			assertEquals(1, leido.getInt("Page1Cell2", "row", 0));
			assertArrayEquals(png(2), entrada(z, "res/" + leido.getString("Page1Cell2", "picture", "")));
		}
		ComandosTest.toca(4);
		assertEquals("hola agua", Principal.mensajeBarra().trim());
		assertEquals("hola agua", ComandosTest.dicho());
	}

	@Test
	public void masNotasBorrarUnaYBorrarTodas() throws Exception {
		c = ComandosTest.abre(tablero("notas.verbo", NOTAS));
		guarda(0);
		guarda(1);
		guarda(2);
		assertEquals("hola", texto(4));
		assertEquals("agua", texto(5));
		ComandosTest.toca(6);
		assertEquals("sol", texto(4));
		assertEquals("", texto(5));
		ComandosTest.toca(6);
		assertEquals("hola", texto(4));
		// delete mode, then the note "agua"; the others keep their own pictures, also once a new note is kept
		ComandosTest.toca(7);
		ComandosTest.toca(5);
		ComandosTest.toca(7);
		assertEquals("hola", texto(4));
		assertEquals("sol", texto(5));
		guarda(1);
		assertArrayEquals(png(1), dibujo(0, 0));
		assertArrayEquals(png(3), dibujo(1, 0));
		assertArrayEquals(png(2), dibujo(2, 0));
		ComandosTest.toca(8);
		assertEquals("", texto(4));
		assertEquals(0, Principal.getNotasUsuario().size());
		assertFalse(vnt().exists());
	}

	@Test
	public void borrarUnaEnAjustesDejaACadaNotaSusDibujos() throws Exception {
		c = ComandosTest.abre(tablero("notas.verbo", NOTAS));
		guarda(0);
		guarda(1);
		SettingsFragment f = AjustesTest.pagina(c.get(), R.string.pref_notas_lay);
		AjustesTest.pulsa(f, R.string.pref_notas_usuario);
		ListView notas = AjustesTest.dialogo(f, R.string.pref_notas_usuario).findViewById(R.id.lista_notas);
		notas.getAdapter().getView(0, null, notas).findViewById(R.id.borrar).performClick();
		AjustesTest.dialogo(f, R.string.pref_notas_usuario).dismiss();
		AjustesTest.vuelve(c.get());
		guarda(2);
		assertArrayEquals(png(2), dibujo(0, 0));
		assertArrayEquals(png(3), dibujo(1, 0));
	}

	@Test
	public void compartirElArchivoDeNotasSeLee() throws Exception {
		c = ComandosTest.abre(tablero("notas.verbo", NOTAS));
		guarda(0);
		AjustesTest.pulsa(AjustesTest.pagina(c.get(), R.string.pref_notas_lay), R.string.pref_notas_usuario_compartir);
		Intent envio = shadowOf(AjustesTest.ajustes).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(Files.readAllBytes(vnt().toPath()), RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).readAllBytes());
	}

	/** Settings → Notes → import, with the user's own notes file (left out of the list) and another. */
	/** Settings → Notes → import → OK: AbrirNota, once its scan shows that many rows. */
	private static AbrirNota abrirNota(int filas) throws Exception {
		ReflectionHelpers.setStaticField(ListaArchivosNotas.class, "miListaSingleton", null);
		SettingsFragment f = AjustesTest.pagina(AjustesTest.abre(), R.string.pref_notas_lay);
		AjustesTest.pulsa(f, R.string.pref_notas_usuario_importar);
		AjustesTest.boton(AjustesTest.dialogo(f, R.string.pref_notas_usuario_importar), DialogInterface.BUTTON_POSITIVE);
		AbrirNota abrir = Robolectric.buildActivity(AbrirNota.class, AjustesTest.pedido(AjustesTest.ajustes, AbrirNota.class)).setup().get();
		TableroPrueba.espera(() -> abrir.getListAdapter() != null && abrir.getListAdapter().getCount() == filas);
		return abrir;
	}

	/** A long press on the file's row, then Rename (to nuevo) or Delete (nuevo null), and OK. */
	private static void accion(AbrirNota abrir, String nombre, String nuevo) {
		ListView lista = abrir.getListView();
		lista.getOnItemLongClickListener().onItemLongClick(lista, null, abrir.listaArchivos.indexOf(nota(nombre)), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(nuevo == null ? 2 : 1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (nuevo != null)
			((EditText) d.findViewById(R.id.eTNuevoTexto)).setText(nuevo);
		AjustesTest.boton(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** A name freed by this screen's rename or delete is taken at once; one whose file is there (a row, the user's own) is refused. */
	@Test
	public void abrirNotaRenombraANombresLiberadosNoAUnoQueExiste() throws Exception {
		for (String n : new String[] { "Usuario", "zz_tarde", "zz_noche", "zz_manana", "copia" })
			AjustesTest.creaNotas(n, n);
		AbrirNota abrir = abrirNota(5); // the folder and its four files
		accion(abrir, "zz_tarde", "zz_lunes");
		accion(abrir, "zz_noche", "zz_tarde");
		accion(abrir, "zz_manana", null);
		accion(abrir, "copia", "zz_manana.vnt");
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(nota("zz_noche").exists() || nota("copia").exists());
		assertTrue(nota("zz_lunes").exists() && nota("zz_tarde").exists() && nota("zz_manana").exists());
		accion(abrir, "zz_tarde", "zz_lunes");
		accion(abrir, "zz_tarde", Principal.misPreferencias.getArchivoUsuario());
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.usuario_ya_existe), ShadowToast.getTextOfLatestToast());
		assertTrue(nota("zz_tarde").exists());
	}

	@Test
	public void abrirNotaActuaSobreLaFilaQueMuestraYBuscaUnaVez() throws Exception {
		AjustesTest.creaNotas("Usuario", "uno");
		AjustesTest.creaNotas("zz_tarde", "dos");
		AbrirNota abrir = abrirNota(2);
		assertFalse(ListaArchivosNotas.getInstance(abrir).getActualizando());
		shadowOf(abrir.getListView()).performItemClick(1);
		assertEquals(nota("zz_tarde").getPath(),
				shadowOf(abrir).getResultIntent().getStringExtra(Utilidades.extraTablero));
	}

	/** Each file under its own folder, a subfolder whose name sorts first included; a file put in the storage's root shows at once. */
	@Test
	public void abrirNotaListaCadaArchivoBajoSuCarpetaYLosQueLlegan() throws Exception {
		AjustesTest.creaNotas("Usuario", "uno");
		AjustesTest.creaNotas("zz_tarde", "dos");
		File antiguas = new File(nota("zz_tarde").getParentFile(), "Antiguas");
		antiguas.mkdirs();
		Files.copy(nota("zz_tarde").toPath(), new File(antiguas, "viejo.vnt").toPath());
		AbrirNota abrir = abrirNota(4);
		File carpeta = null;
		for (File f : abrir.listaArchivos)
			if (f.isDirectory())
				carpeta = f;
			else
				assertEquals(f.getPath(), carpeta, f.getParentFile());
		Files.copy(nota("zz_tarde").toPath(), new File(Environment.getExternalStorageDirectory(), "recibida.vnt").toPath());
		TableroPrueba.espera(() -> abrir.listaArchivos.size() == 6);
	}

	@Test
	public void notasSobrevivenReinicioYOtroTablero() throws Exception {
		File tablero = tablero("notas.verbo", NOTAS);
		c = ComandosTest.abre(tablero);
		guarda(0, 1);
		// the app ends (Android kills the process: the static lists go) and starts again
		c.pause().stop().destroy();
		Principal.getNotasUsuario().clear();
		c = ComandosTest.abre(tablero);
		assertEquals("hola agua", texto(4));
		assertArrayEquals(png(2), dibujo(0, 1));
		// another board, opened from a cell
		tablero("otro.verbo", NOTAS.replace("text=hola", "text=adiós"));
		ComandosTest.toca(10);
		TableroPrueba.espera(() -> "adiós".equals(texto(0)));
		assertEquals("hola agua", texto(4));
		assertArrayEquals(png(1), dibujo(0, 0));
		try (ZipFile z = new ZipFile(vnt())) {
			entrada(z, "res/Usuario_0_0");
			entrada(z, "res/Usuario_0_1");
		}
	}

	@Test
	public void guardarNotaNoCambiaLaNavegacion() throws Exception {
		c = ComandosTest.abre(tablero("notas.verbo", NOTAS));
		guarda(0);
		ComandosTest.toca(9);
		assertEquals("anterior", texto(0));
		ComandosTest.toca(0);
		assertEquals("hola", texto(0));
		ComandosTest.toca(9);
		assertEquals("anterior", texto(0));
	}

	@Test
	public void respuestas() throws Exception {
		String ini = "[File]\nformat_Version=1\n[Board]\nn_pages=1\n[Page1]\nindex=0\nn_rows=2\nn_cols=4\nn_cells=7\n"
				+ celda(1, 1, 0, 0, "text=sí", "CmdSay", "CmdSaveAnswer")
				+ celda(1, 2, 0, 1, "text=no", "CmdSay", "CmdSaveAnswer")
				+ celda(1, 3, 0, 2, "text=quizá", "CmdSay", "CmdSaveAnswer")
				+ celda(1, 4, 1, 0, "text_content=TextContentAnswers", "CmdSay")
				+ celda(1, 5, 1, 1, "text_content=TextContentAnswers", "CmdSay")
				+ celda(1, 6, 1, 2, "text=más", "CmdShowMoreAnswers")
				+ celda(1, 7, 1, 3, "text=borrar", "CmdDeleteAllAnswers");
		c = ComandosTest.abre(tablero("respuestas.verbo", ini));
		ComandosTest.toca(0);
		ComandosTest.toca(1);
		ComandosTest.toca(2);
		assertEquals("sí", texto(3));
		assertEquals("no", texto(4));
		ComandosTest.toca(3);
		assertEquals("sí", ComandosTest.dicho());
		ComandosTest.toca(5);
		assertEquals("quizá", texto(3));
		assertEquals("", texto(4));
		ComandosTest.toca(6);
		assertEquals("", texto(3));
		assertEquals(0, Principal.getRespuestasUsuario().size());
	}
}

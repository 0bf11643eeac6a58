/*
 * Exercises board commands end to end on a 1280×800 dp screen. Each test writes a one-page board
 * whose first cell speaks "hola" and whose other cells hold one command each. It opens the board
 * in Principal and taps cells by sending touch events straight to their views. Effects are checked
 * through shadows: clipboard, started intents, SMS manager, media player, content providers and
 * preferences. Principal keeps notes, answers, grid, players and preferences in static fields
 * shared across tests in the JVM, so limpia resets what would leak from one test to the next.
 * Tapping cell 0 first puts "hola" in the message bar that later commands send.
 */
package es.velrabex.verbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Board commands that send the message out, run other apps, export the screen, play music and switch user. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class ComandosTest {
	/**
	 * The application Robolectric creates for each test; services and the package manager are
	 * taken from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controller of the activity opened by the last abre, so a test can drive its lifecycle.
	 */
	private ActivityController<Principal> c;

	@Before
	public void limpia() {
		// a new process: no notes or answers from an earlier test in this JVM
		Principal.getNotasUsuario().clear();
		Principal.getRespuestasUsuario().clear();
		// nor the file provider's roots, taken from that test's storage
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
	}

	/** A one-page board: cell "hola" (CmdSay) first, then one cell per extra command (INI lines). */
	static String tablero(String... comandos) {
		// One cell more than the commands, because cell 1 is always "hola". For example,
		// tablero("command=CmdClearBar") gives n=2, so one row with 2 columns and 2 cells, and the
		// command cell at col=1.
		int n = comandos.length + 1;
		StringBuilder s = new StringBuilder("[File]\nformat_Version=1\n[Board]\nn_pages=1\n[Page1]\nindex=0\nn_rows=1\nn_cols=" + n
				+ "\nn_cells=" + n + "\n[Page1Cell1]\ntext=hola\npicture=hola.png\nn_commands=1\n[Page1Cell1Command1]\ncommand=CmdSay\n");
		for (int k = 2; k <= n; k++)
			s.append("[Page1Cell" + k + "]\ncol=" + (k - 1) + "\ntext=c" + k + "\nn_commands=1\n[Page1Cell" + k + "Command1]\n" + comandos[k - 2] + "\n");
		return s.toString();
	}

	private Principal abre(String... comandos) throws Exception {
		Map<String, byte[]> res = new HashMap<>();
		// The board's resources: the picture named by cell 1, and an mp3 whose three bytes are
		// never decoded, because the media player shadow does not read file contents.
		res.put("hola.png", NotasTest.png(1));
		res.put("tema.mp3", new byte[] { 1, 2, 3 });
		c = abre(TableroPrueba.creaTablero("Tableros/comandos.verbo", tablero(comandos), res));
		return c.get();
	}

	/** TableroPrueba.abre, then the speech engines report they are ready. */
	static ActivityController<Principal> abre(File tablero) {
		ActivityController<Principal> c = TableroPrueba.abre(tablero);
		TableroPrueba.vozLista();
		return c;
	}

	/** A finger on the cell k (0 = "hola"), down and up, as the touch screen sends it. */
	static void toca(int k) {
		// Position k in the grid: 0 is "hola" and k is the cell built from comandos[k-1].
		CeldaView v = Principal.getGrid().getCeldasViewatPos(k);
		for (int accion : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Both events are at (5, 5), inside the cell, with zero times and no meta state.
			MotionEvent e = MotionEvent.obtain(0, 0, accion, 5, 5, 0);
			e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			v.dispatchTouchEvent(e);
		}
		// the screen draws a frame, as it does between two presses of a finger
		View raiz = v.getRootView();
		// Drawing needs a laid-out root with a non-zero size, or createBitmap throws; the screen
		// qualifiers on the class give it one.
		raiz.draw(new Canvas(Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888)));
		TableroPrueba.espera(() -> true);
	}

	/** What the message player last said through the speech engine. */
	static String dicho() {
		// Reads Principal.repMessages' private "tts" field by reflection and asks its shadow for
		// the last text passed to speak.
		return shadowOf((TextToSpeech) ReflectionHelpers.getField(Principal.repMensajes, "tts")).getLastSpokenText();
	}

	@Test
	public void copiaAlPortapapeles() throws Exception {
		abre("command=CmdCopyToClipboard");
		// Tap 0 puts "hola" in the bar, and tap 1 copies the bar; the clip is compared trimmed, so
		// spacing around the word does not matter.
		toca(0);
		toca(1);
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hola", cm.getPrimaryClip().getItemAt(0).getText().toString().trim());
	}

	@Test
	public void textoDeLaBarraEnCadaModo() throws Exception {
		abre("command=CmdClearBar");
		// the pictures for the bar are scaled in the background: in PICT mode the bar shows "hola" as a picture only
		TableroPrueba.espera(() -> ((ComandoDecir) Principal.getGrid().getCeldasViewatPos(0).getCelda().getComando(0)).getImagenEscalada() != null);
		// For each mode, in order: PICT_TEXT, TEXT and PICT report "hola" as the bar's message,
		// while DIRECTA leaves the bar empty.
		String[] esperado = { "hola", "hola", "hola", "" };
		Preferencias.ModoCom[] modos = { Preferencias.ModoCom.PICT_TEXT, Preferencias.ModoCom.TEXT,
				Preferencias.ModoCom.PICT, Preferencias.ModoCom.DIRECTA };
		for (int i = 0; i < modos.length; i++) {
			Principal.misPreferencias.setModoCom(modos[i]);
			// Cell 1 clears the bar first, so each round starts from an empty bar before "hola" is
			// said.
			toca(1);
			toca(0);
			// The mode's name is the assertion message, so a failure tells which mode broke.
			assertEquals(modos[i].name(), esperado[i], Principal.mensajeBarra().trim());
		}
	}

	/** Stands for Android's media provider: keeps each picture put in the gallery. */
	public static class Galeria extends ContentProvider {
		/**
		 * Insertion order is kept, and ids come from the size: the first picture gets id 1, the
		 * second id 2.
		 */
		final Map<Uri, ContentValues> guardadas = new java.util.LinkedHashMap<>();
		final Map<Uri, java.io.ByteArrayOutputStream> datos = new HashMap<>();
		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri u, ContentValues v) {
			Uri nueva = ContentUris.withAppendedId(u, guardadas.size() + 1);
			guardadas.put(nueva, new ContentValues(v));
			datos.put(nueva, new java.io.ByteArrayOutputStream());
			// Registering the buffer lets an output stream opened on the new uri write into datos,
			// where the test can count the bytes.
			shadowOf(getContext().getContentResolver()).registerOutputStream(nueva, datos.get(nueva));
			return nueva;
		}
		/**
		 * The other operations do nothing: update and delete report one row, and query and getType
		 * return null.
		 */
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 1; }
		@Override public int delete(Uri u, String s, String[] a) { return 1; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
	}

	@Test
	public void comparteTextoEImagen() throws Exception {
		// Registered under the media store's authority, so the app's gallery calls reach this
		// provider.
		Galeria galeria = Robolectric.setupContentProvider(Galeria.class, MediaStore.AUTHORITY);
		Principal p = abre("command=CmdShare\nas_text=true", "command=CmdShare\nas_text=false");
		toca(0);
		toca(1);
		// The share goes through a chooser; the real send intent is wrapped in its EXTRA_INTENT.
		Intent elige = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, elige.getAction());
		Intent envio = elige.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", envio.getType());
		assertEquals("hola", envio.getStringExtra(Intent.EXTRA_TEXT).trim());
		// Cell 2 shares as an image: a picture is stored in the gallery, and its content uri is
		// what gets sent.
		toca(2);
		envio = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpg", envio.getType());
		Uri imagen = envio.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(imagen.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
		assertEquals("Imagen", galeria.guardadas.get(imagen).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		// Something was written through the registered stream, i.e. the picture's bytes reached
		// the gallery.
		assertTrue(galeria.datos.get(imagen).size() > 0);
	}

	@Test
	public void compartirImagenConLaBarraVaciaNoComparteNada() throws Exception {
		// The loop that follows drains the intents the start queued, so a null after the tap means
		// the tap itself started nothing.
		Principal p = abre("command=CmdShare\nas_text=false");
		while (shadowOf(p).getNextStartedActivity() != null);
		// No tap on 0 first, so the bar is empty when the image is shared.
		toca(1);
		assertNull(shadowOf(p).getNextStartedActivity());
	}

	@Test
	public void enviaSmsTrasConcederPermiso() throws Exception {
		// Cell 1 sends the bar's text to its number; cell 2 has its own number and text and
		// ignores the bar.
		Principal p = abre("command=CmdSms\nuse_message_bar=true\nphone_number=600111222",
				"command=CmdSms\nphone_number=600333444\ntext=ven ya");
		toca(0);
		// Without SEND_SMS granted, the tap only asks for it under PRQ_SEND_SMS.
		toca(1);
		// no permission yet: asked for, nothing sent
		assertEquals(Principal.PRQ_SEND_SMS, shadowOf(p).getLastRequestedPermission().requestCode);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		// The grant and the result are delivered by hand, because Robolectric does not answer
		// permission requests; the result call is what sends the pending message.
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
		p.onRequestPermissionsResult(Principal.PRQ_SEND_SMS, new String[] { Manifest.permission.SEND_SMS },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// The message held back before the grant went out with the bar's text.
		assertEquals("600111222", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("hola", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().trim());
		// With the permission held, cell 2 sends at once, using its fixed text instead of the bar.
		toca(2);
		assertEquals("600333444", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("ven ya", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void exportaPantallaAPdf() throws Exception {
		abre("command=CmdExportPdf");
		// Robolectric has no native PDF library: PdfDocument.startPage throws "document is closed!";
		// everything before it runs (screen drawn to a bitmap, the user's captures folder for this board made)
		try {
			// Only the expected exception is caught; if no exception is thrown, the test goes on
			// to the folder check.
			toca(1);
		} catch (IllegalStateException sinPdfNativo) {
			assertEquals("document is closed!", sinPdfNativo.getMessage());
		}
		// The folder sits under external storage, named by user ("Usuario", the default) and then
		// by board file name.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Verbo/Capturas/Usuario/comandos.verbo").isDirectory());
	}

	@Test
	public void lanzaAppYAbreArchivoOUrl() throws Exception {
		// the host installs a launchable app, and knows the PDF type as Android does
		PackageInfo info = new PackageInfo();
		info.packageName = "org.ejemplo.lector";
		// An installed package with a launcher activity lets the command resolve a package name
		// into that activity.
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName lector = new ComponentName("org.ejemplo.lector", "org.ejemplo.lector.Inicio");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(lector);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(lector, f);
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		// Parameters are entries split by ";;" and fields by "::": name, value and an optional
		// type. "modo::lectura" becomes a string extra, and "pagina::3::integer" becomes the int
		// 3.
		Principal p = abre("command=CmdShellExecute\nuri=org.ejemplo.lector\nparameters=modo::lectura;;pagina::3::integer",
				"command=CmdShellExecute\nuri=docs/guia.pdf\nparameters=zoom::true::boolean",
				"command=CmdShellExecute\nuri=https://example.org/ayuda\nuri_is_relative=false");
		toca(1);
		Intent i = shadowOf(p).getNextStartedActivity();
		assertEquals(lector, i.getComponent());
		assertEquals("lectura", i.getStringExtra("modo"));
		assertEquals(3, i.getIntExtra("pagina", 0));
		// A relative uri is resolved against the board's folder (Tableros), so "docs/guia.pdf" is
		// the file guia() names. It goes out through the file provider with read permission and
		// the type taken from its extension.
		toca(2);
		i = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(guia(), i.getData());
		assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("application/pdf", i.getType());
		assertTrue(i.getBooleanExtra("zoom", false));
		// With uri_is_relative=false, the uri is used as written.
		toca(3);
		i = shadowOf(p).getNextStartedActivity();
		assertEquals(Uri.parse("https://example.org/ayuda"), i.getData());
	}

	/** The board's docs/guia.pdf as the app's file provider hands it to a viewer. */
	private Uri guia() {
		// The provider's authority is the package name followed by ".provider".
		return FileProvider.getUriForFile(app, app.getPackageName() + ".provider", new File(Environment.getExternalStorageDirectory(), "Tableros/docs/guia.pdf"));
	}

	@Test
	public void abreArchivoConBarrasInvertidas() throws Exception {
		// In the INI text the path uses a backslash; it must resolve to the same file as the
		// forward-slash form.
		Principal p = abre("command=CmdShellExecute\nuri=docs\\guia.pdf");
		toca(1);
		assertEquals(guia(), shadowOf(p).getNextStartedActivity().getData());
	}

	/** Stands for a gallery that takes the entry but can't store the picture (a full storage): insertImage gives null. */
	public static class GaleriaLlena extends Galeria {
		/**
		 * The uri comes back, but nothing is recorded and no output stream is registered for it,
		 * so writing the picture fails.
		 */
		@Override public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, 1); }
	}

	@Test
	public void compartirImagenQueLaGaleriaNoGuardaNoComparteNada() throws Exception {
		Robolectric.setupContentProvider(GaleriaLlena.class, MediaStore.AUTHORITY);
		Principal p = abre("command=CmdShare\nas_text=false");
		while (shadowOf(p).getNextStartedActivity() != null);
		// "hola" is in the bar, so the empty-bar case of the previous test plays no part here.
		toca(0);
		toca(1);
		assertNull(shadowOf(p).getNextStartedActivity());
	}

	/** The host plays any file for a minute and knows mp3 as audio; a "Music" folder with a.mp3, b.mp3 and a text file. */
	private static File carpetaMusica() throws Exception {
		// Every data source reports a 60000 ms duration with no preparation delay, so prepare and
		// play succeed on empty files.
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
		File carpeta = new File(Environment.getExternalStorageDirectory(), "Music");
		carpeta.mkdirs();
		// The files are empty. The text file has no audio type mapped, so the folder player has
		// only the two mp3 files to choose from.
		for (String n : new String[] { "a.mp3", "b.mp3", "nota.txt" })
			new FileOutputStream(new File(carpeta, n)).close();
		return carpeta;
	}

	@Test
	public void musicaDeCarpetaTrasAtrasOOtraCarpetaYVolumenMaximo() throws Exception {
		File carpeta = carpetaMusica();
		// Cell 1 plays the folder, cell 2 is next, cell 3 is previous and cell 4 raises the
		// volume.
		abre("command=CmdPlayMusic\nfrom_music_folder=true", "command=CmdMusicNext", "command=CmdMusicPrev", "command=CmdMusicVolumeUp");
		ReproductorMusica rep = Principal.repMusica;
		// The player's own MediaPlayer, read by reflection so its volume can be checked through
		// the shadow.
		MediaPlayer mp = ReflectionHelpers.getField(rep, "repMusica");
		rep.setCarpetaMusica(carpeta.getPath());
		toca(1);
		// The first file played; the folder's order is not fixed, so the test only compares later
		// results with this one.
		String primero = rep.getPathFicheroActual();
		toca(2);
		// the folder set again in Settings, then previous at its start: the music goes on
		rep.setCarpetaMusica(carpeta.getPath());
		toca(3);
		// Previous after the folder is set again must not stop playback.
		assertTrue(rep.getEstaSonando());
		// the folder played again starts at its first file
		toca(1);
		// Playing the folder again restarts at the same first file, not at the current position.
		assertEquals(primero, rep.getPathFicheroActual());
		// up to the top level: full volume
		for (int i = 0; i < 11; i++)
			toca(4);
		// Eleven presses of volume up reach the top, which is exactly 1.0 on the left channel.
		assertEquals(1f, shadowOf(mp).getLeftVolume(), 0f);
	}

	@Test
	public void musica() throws Exception {
		File carpeta = carpetaMusica();
		// Cells: 1 plays the board's mp3, 2 the folder, 3 pauses, 4 resumes, 5 stops, 6 is next, 7
		// is previous, 8 raises the volume and 9 lowers it.
		abre("command=CmdPlayMusic\nsound=tema.mp3", "command=CmdPlayMusic\nfrom_music_folder=true",
				"command=CmdPauseMusic", "command=CmdResumeMusic", "command=CmdStopMusic", "command=CmdMusicNext",
				"command=CmdMusicPrev", "command=CmdMusicVolumeUp", "command=CmdMusicVolumeDown");
		ReproductorMusica rep = Principal.repMusica;
		MediaPlayer mp = ReflectionHelpers.getField(rep, "repMusica");
		// the folder as the Settings screen sets it
		rep.setCarpetaMusica(carpeta.getPath());
		toca(1);
		assertTrue(rep.getEstaSonando());
		// The board's resource is played from where the board was unpacked, a tmp/res folder.
		assertTrue(rep.getPathFicheroActual().endsWith("/tmp/res/tema.mp3"));
		toca(2);
		String primero = rep.getPathFicheroActual();
		// Either mp3 may come first; the text file never does.
		assertTrue(primero.endsWith("a.mp3") || primero.endsWith("b.mp3"));
		toca(6);
		String segundo = rep.getPathFicheroActual();
		// Next moves to the other mp3, and prev (7) returns to the first.
		assertTrue(segundo.endsWith(".mp3") && !segundo.equals(primero));
		toca(7);
		assertEquals(primero, rep.getPathFicheroActual());
		toca(3);
		assertFalse(rep.getEstaSonando());
		// Pause leaves the player paused rather than stopped, which resume (4) relies on.
		assertTrue(rep.getEstaPausado());
		toca(4);
		assertTrue(rep.getEstaSonando());
		float antes = shadowOf(mp).getLeftVolume();
		toca(8);
		assertTrue(shadowOf(mp).getLeftVolume() > antes);
		toca(9);
		// One step up and one step down give back the starting volume, within rounding.
		assertEquals(antes, shadowOf(mp).getLeftVolume(), 0.001f);
		toca(5);
		// Stop (5) ends playback.
		assertFalse(rep.getEstaSonando());
	}

	@Test
	public void cambiaDeUsuario() throws Exception {
		// Cells: 1 switches to Ana, 2 back to Usuario, 3 saves a note and 4 switches to Nadie, who
		// is not in the user list.
		Principal p = abre("command=CmdSwitchUser\nuser_name=Ana", "command=CmdSwitchUser\nuser_name=Usuario",
				"command=CmdSaveNote", "command=CmdSwitchUser\nuser_name=Nadie");
		// Ana was made in the Users screen, with her own settings
		SharedPreferences general = PreferenceManager.getDefaultSharedPreferences(p);
		// The set from getStringSet is copied before adding, because SharedPreferences does not
		// allow its returned set to be changed.
		Set<String> usuarios = new HashSet<>(general.getStringSet(p.getString(R.string.lista_usuarios), null));
		usuarios.add("Ana");
		general.edit().putStringSet(p.getString(R.string.lista_usuarios), usuarios).commit();
		// Ana gets a preferences file with the defaults, and then the TEXT mode.
		Preferencias.creaArchivoPreferenciasDefecto(p, "Ana");
		p.getSharedPreferences("Ana", Context.MODE_PRIVATE).edit().putString(p.getString(R.string.pref_modo_com), "TEXT").commit();
		toca(0);
		toca(3);
		// The note saved with "hola" belongs to Usuario.
		assertEquals(1, Principal.getNotasUsuario().size());
		toca(1);
		assertEquals("Ana", Principal.misPreferencias.getArchivoUsuario());
		// Switching loads Ana's own settings and her notes, of which she has none.
		assertEquals(Preferencias.ModoCom.TEXT, Principal.misPreferencias.getModoCom());
		assertEquals(0, Principal.getNotasUsuario().size());
		toca(4);
		// Nadie is not a known user, so the switch does nothing.
		assertEquals("Ana", Principal.misPreferencias.getArchivoUsuario());
		toca(2);
		assertEquals("Usuario", Principal.misPreferencias.getArchivoUsuario());
		// Back to Usuario: the default PICT_TEXT mode returns, and the note is read again from its
		// file.
		assertEquals(Preferencias.ModoCom.PICT_TEXT, Principal.misPreferencias.getModoCom());
		assertEquals(1, Principal.getNotasUsuario().size());
		assertTrue(NotasTest.nota("Usuario").exists());
	}
}

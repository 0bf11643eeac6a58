/*
 * Main activity of a symbol-board communication app. At start-up it checks permissions and the
 * licence, then reads a board archive, an INI file inside a zip, into a Tablero of pages, cells
 * and commands. It shows one page at a time as a message bar over a cell grid, and runs each
 * cell's commands when the cell is activated by touch, keyboard, joystick, mouse scanning or eye
 * gaze. User notes are kept as an INI-plus-images zip. Background tasks check the licence and
 * offer app and board updates. The state sits in static fields that other classes reach through
 * static methods, and start-up runs in this order: onCreate, continua, inicio,
 * CargaTableroBackgroundTask, leeArchivo, reinicia, cargaPagina.
 */
package es.velrabex.verbo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.EngineInfo;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.galvodor.quicklink.QLDevice;
import com.galvodor.quicklink.QLDeviceStatus;
import com.galvodor.quicklink.QLDouble;
import com.galvodor.quicklink.QLSettings;

import es.velrabex.verbo.Barrido.OnDibujoCompletadoListener;
import es.velrabex.verbo.Conjugacion.CatGram;
import es.velrabex.verbo.Conjugacion.IdiomaCelda;
import es.velrabex.verbo.Conjugacion.NumGram;
import es.velrabex.verbo.Conjugacion.PersGram;
import es.velrabex.verbo.Conjugacion.TiempoGram;
import es.velrabex.verbo.Preferencias.BtnRaton;
import es.velrabex.verbo.Preferencias.ModoAcc;
import es.velrabex.verbo.TextViewFuente.CasoTexto;
import es.velrabex.verbo.Utilidades.OnUnpackCodZipProgressListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Nearly all state is static, so command classes and views can reach the current board, bar, grid,
 * overlay and players through static methods. That state belongs to whichever instance last ran
 * onCreate, and onDestroy ends the whole process.
 */
public class Principal extends Activity {
	/**
	 * The board being shown. leeArchivo creates it on first use and then empties and refills the
	 * same object on every load, so a failed load leaves it empty unless the previous board is
	 * read again.
	 */
	public static Tablero tablero;
	public static ReproductorMensajes repMensajes;
	public static ReproductorMusica repMusica;
	public static ReproductorBarrido repBarrido;

	public static Preferencias misPreferencias;
	/**
	 * Set by the licence callback and by the login result. onNewIntent uses it to choose between
	 * rebuilding the board with inicio and showing the login screen.
	 */
	private boolean licenciaValida;
	
	/**
	 * Notes are rebuilt from the notes zip at start-up and written back by guardaNotas after every
	 * change. Answers live only in memory and are cleared when a new board is opened.
	 */
	private static ArrayList<Nota> notasUsuario = new ArrayList<Nota>();
	private static ArrayList<Respuesta> respuestasUsuario = new ArrayList<Respuesta>();
	/**
	 * Page indices visited, oldest first. Entry 0 is the start page and the last entry is the page
	 * on screen. Jumps append to it, saltaAtras drops the last entry, and reiniciaHistorialSaltos
	 * cuts it back to the start page alone.
	 */
	static ArrayList<Integer> historialSaltos;
	/**
	 * Index of the start page, chosen from the page tab values while the board is read in
	 * leeArchivoVersion.
	 */
	private static int indSaltoInicial;
	private static Barra miBarra;
	private static Grid miGrid;
	private static Barrido barrido;
	/**
	 * Size of the global layout, measured after a layout pass. A page defaults to this size, and
	 * the board scale is derived from the width.
	 */
	private static int anchoDisp, altoDisp;
	/**
	 * Ratio of the display width to the board's reference width, recomputed on each load and used
	 * to scale every size read from the board file.
	 */
	private static float escala = 1f;
	private static boolean modoBorrarNotas;
	/**
	 * Current menu dialog. onResume and onBackPressed check whether it is showing before resuming
	 * music or opening another menu.
	 */
	static AlertDialog dialogo;
	/**
	 * Downsample factor written into the gaze device settings before the device is started.
	 */
	private final static int initialScaleFactor = 5;
	private static Conjugacion conjugacion;

	private static Diccionario diccionario;
	private static float tiempoUltimaPuls; // En milisegundos
	/**
	 * False while the bar is being drawn for a page. cargaPagina waits until it is true before
	 * drawing the next page. setTerminadaBarra, onPause and the load task set it back to true.
	 */
	private static Boolean terminadaBarra = true;
	private static Boolean pausaMirada = false;

	private static Mirada mirada;

	static int x = 0;
	static int y = 0;

	/**
	 * Results of leeArchivo and of the load task. Success comes back as -1, which matches none of
	 * these codes.
	 */
	public static int ERROR_FICHERO_VERSION = 1;
	public static int ERROR_FICHERO_NO_EXISTE = 2;
	public static int ERROR_FICHERO_LECTURA = 3;
	/**
	 * Return codes of guardaNotas and cargaNotasArchivo.
	 */
	public static int OK_NOTAS = 0;
	public static int ERROR_NOTAS = 1;

	/**
	 * Result codes that the login and settings activities send back; onActivityResult handles
	 * them.
	 */
	public static int RESULT_CERRAR = 1;
	public static int RESULT_REVOCAR = 2;
	
	/**
	 * Request codes passed to startActivityForResult, which onActivityResult dispatches on.
	 */
	public static int ACTIVITY_PREFERENCIAS = 1;
	public static int ACTIVITY_ABRIR_TABLERO = 2;
	public static int ACTIVITY_CONSEGUIR_TABLEROS = 3;
	public static int ACTIVITY_USUARIOS=4;
	public static int ACTIVITY_WIFI=5;
	public static int ACTIVITY_COMPRAR_LICENCIA_EXP=6;
	public static int ACTIVITY_COMPRAR_LICENCIA_ACTIVA=7;
	public static int ACTIVITY_ABRIR_NOTAS=8;
	public static int ACTIVITY_COMPARTIR_NOTAS=9;
	public static int ACTIVITY_ACTUALIZAR=10;
	public static int ACTIVITY_CALIBRAR=11;
	public static int ACTIVITY_LOGIN=0;

	/**
	 * flagsBarra keeps the decor view's visibility flags as they were before any change, so the
	 * bars can be restored. flagsCompl is the immersive full-screen set.
	 */
	private static int flagsBarra;
	private static int flagsCompl;

	/**
	 * Path of the board in use. The load task also saves it in default preferences under
	 * extraTablero, so a restart can reopen it, and cerrar clears it there.
	 */
	private static String pathTableroAbierto;
	/**
	 * True while a board is loading. onResume does not start scanning while it is set.
	 */
	private boolean cargando = false;
	/**
	 * Position of the next command of celdaActiva to run, advanced by siguienteComando.
	 */
	private static int contadorCmd = 0;
	private static Comando cmdActual;
	/**
	 * Cell whose commands are running. While it is non-null, activaCelda ignores new activations.
	 */
	private static VerboActivableView celdaActiva;
	private static VerboActivableView ultimaCelda;
	private static FrameLayout global;
	private static LinearLayout panel;
	private static ImageView fondo;
	private static RecyclerView recycler;
	/**
	 * Cached shadow luminance for the current page background. cargaPagina resets it to null and
	 * getCompLuminanciaSombra fills it on demand.
	 */
	private static Integer luminanciaSombra;

	String APP_CONFIG_RING_FOLDER = "Ringtones/";
    /**
     * The app update package and the board updates are downloaded into the public Download folder.
     */
    private String pathDirAct = Environment.getExternalStorageDirectory() + "/Download/";
    private String nomAct = ".appActVerbo.apk";
    
    private String nomRaizTab = "tableros_";
    private String pathDirTab = Environment.getExternalStorageDirectory() + "/Download/";

    ProgressDialog dialogoConex;

    /**
     * Request code for the start-up permission request, matched in onRequestPermissionsResult.
     */
    private static final int PRQ_MULT = 21;
	public static final int PRQ_SEND_SMS = 22;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are created first because the window setup below reads the full-screen and
		// keep-screen-on preferences.
		misPreferencias = new Preferencias(this);
		conjugacion = new Conjugacion(this, Conjugacion.PersGram.PRIMERA, Conjugacion.NumGram.SINGULAR,
				Conjugacion.TiempoGram.INFINITIVO);

		// Has to run before setContentView, which cargaLayoutPrincipal calls later; the platform
		// refuses window features requested after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		flagsCompl = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				// hide nav bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				// hide status bar
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		// Read before any change, so it holds the system default flags, which refrescaLayout
		// restores when full screen is off.
		flagsBarra = getWindow().getDecorView().getSystemUiVisibility();
		// Immersive flags do not exist below KitKat, so on those devices, or when full screen is
		// off, only the legacy full-screen window flag is set.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				|| !misPreferencias.getPantallaCompleta()) {
			getWindow().getDecorView().setSystemUiVisibility(flagsBarra);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(flagsCompl);
			final View decorView = getWindow().getDecorView();
			decorView
					.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// When the system shows the bars again, for example after a swipe from
							// the edge, immersive mode is applied again.
							if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
								decorView.setSystemUiVisibility(flagsCompl);
							}
						}
					});
		}
		if (misPreferencias.getPantallaEncendida()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		super.onCreate(savedInstanceState);

		// The board to open comes from the launching intent, or else from the last path saved in
		// default preferences. The intent extra is then blanked, so a later onCreate with the same
		// intent falls back to preferences.
		pathTableroAbierto = getIntent().getStringExtra(Utilidades.extraTablero);
		if(pathTableroAbierto == null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			pathTableroAbierto = settings.getString(Utilidades.extraTablero, null);
		} else {
			getIntent().putExtra(Utilidades.extraTablero, (String) null);
		}

		// Singletons are created with this context before notes are loaded and before other
		// screens use them.
		ListaTableros.getInstance(this);

		ListaArchivosNotas
				.getInstance(this);
		cargaNotasUsuario(this);

		// The layout views must exist before inicio adds the bar and grid to the panel and before
		// any page is drawn.
		cargaLayoutPrincipal();
		dialogoConex = new ProgressDialog(this);
		dialogoConex.setMessage(getResources().getString(R.string.conectando));

		diccionario = new Diccionario(this);
		cargaDiccionario(getResources().getConfiguration().locale);

		repMensajes = new ReproductorMensajes(this);

		String nomCarpetaMusica = misPreferencias
				.getNomCarpetaMusica();
		int volumenMusica = misPreferencias.getVolumenMusica();
		repMusica = new ReproductorMusica(this, nomCarpetaMusica, volumenMusica);
		
		repBarrido = new ReproductorBarrido(this);

		// From Android M on, the three permissions are checked at run time and only the missing
		// ones are requested. For example, with only phone state missing the list holds just
		// READ_PHONE_STATE. Start-up then goes on from onRequestPermissionsResult instead of
		// calling continua directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean permisos_escritura = false;
			boolean permisos_lectura = false;
			boolean permisos_telefono = false;
			List<String> listPermissionsNeeded = new ArrayList<>();
			permisos_escritura = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED);
			permisos_lectura = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED);
			permisos_telefono = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED);
			if (!permisos_escritura) {
				listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!permisos_lectura) {
				listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (!permisos_telefono) {
				listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
			}
			if (!permisos_escritura || !permisos_lectura || !permisos_telefono){
				dialogoAvisoPermisos(listPermissionsNeeded);
			} else if ((permisos_escritura && permisos_lectura && permisos_telefono)){
				continua();
			}

		} else {
			continua();
		}
	}
	/**
	 * Shows a non-cancelable explanation dialog. Its button requests exactly the permissions
	 * passed in, under PRQ_MULT, and closes the dialog, so start-up goes on only through
	 * onRequestPermissionsResult.
	 */
	private void dialogoAvisoPermisos(final List<String> permisos){
		android.app.AlertDialog.Builder build = new android.app.AlertDialog.Builder(this);
		View mView = View.inflate(this, R.layout.dialog_permisos, null);
		build.setView(mView);
		final android.app.AlertDialog dialogoPerm = build.create();
		dialogoPerm.setCancelable(false);
		Button aceptar = mView.findViewById(R.id.bt_aceptar);
		aceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lanzo la petición para que el usuario nos conceda acceso
				try{
					String[] listado = new String[permisos.size()];
					requestPermissions(permisos.toArray(listado), PRQ_MULT);
				} catch (Exception e){

				}
				dialogoPerm.cancel();

			}
		});

		dialogoPerm.show();
	}
	/**
	 * Second stage of start-up, reached once permissions are in place. It applies the lock-task
	 * preference, loads the scanning beep and starts the licence check. The progress dialog cannot
	 * be cancelled, so nothing else starts until the listener closes it.
	 */
	private void continua(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			boolean enBloqueo = false;

			ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			enBloqueo = mngr.isInLockTaskMode();
			// Lock task mode is started or stopped only when the current mode differs from the
			// preference, so calling this again changes nothing.
			if(misPreferencias.getBloqueoBotones() && !enBloqueo){
				startLockTask();
			}else if(!misPreferencias.getBloqueoBotones() && enBloqueo){
				stopLockTask();
			}
		}
		repBarrido.cargaArchivoBeep();
		Licencia licencia = new Licencia();
		final ProgressDialog dialogoLicencia = new ProgressDialog(this);
		dialogoLicencia.setMessage(getResources().getString(
				R.string.comprobando_licencia));
		dialogoLicencia.setCancelable(false);
		dialogoLicencia.show();

		licencia.setOnLicenciaCompletadaListener(new Licencia.OnLicenciaCompletadaListener() {

			@Override
			public void onLicenciaCompletada(boolean valida,
											 boolean comprobarActs) {
				if (dialogoLicencia != null) {
					dialogoLicencia.cancel();
				}
				// A valid licence leads to inicio. Otherwise the login activity is launched and
				// its answer is handled under ACTIVITY_LOGIN.
				licenciaValida = valida;
				if(valida){
                    inicio(comprobarActs);
				} else {
                    inicioLogin();
				}
			}

			@Override
			public void onLicenciaCompletada(boolean aceptada) {
				// The single-flag callback passes the same value as both the validity and the
				// update-check flag.
				onLicenciaCompletada(aceptada, aceptada);
			}
		});
		licencia.compruebaLicencia(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		// When focus comes back, for example after a dialog closes, the bars may have reappeared,
		// so the immersive flags are set again. The keep-screen-on flag is set or cleared to match
		// the preference each time.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && hasFocus
				&& misPreferencias.getPantallaCompleta()) {
			getWindow().getDecorView().setSystemUiVisibility(flagsCompl);
		}

		if (misPreferencias.getPantallaEncendida()) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	}

	@Override
	protected void onNewIntent(Intent nIntent) {
		// The licence is checked again in the background on every new intent. A payment-required
		// reply deletes the licence file and shows the login screen.
		new compruebaLicBackgroundTask().execute();

		// An intent without a board path only triggers that check. With a path, scanning, gaze and
		// sounds are stopped, the layout is rebuilt, and inicio loads the board with new bar and
		// grid views.
		pathTableroAbierto = nIntent.getStringExtra(Utilidades.extraTablero);
		if(pathTableroAbierto == null){
			return;
		} else {
			getIntent().putExtra(Utilidades.extraTablero, (String) null);
		}
		if (pathTableroAbierto != null) {
			paraBarrido();
			if(misPreferencias.getHayDispMirada()) paraMirada();
			celdaActiva = null;

			repMensajes.resetea();
			repMusica.resetea();
			cargaLayoutPrincipal();
			if(licenciaValida) {
                inicio(true);
			} else {
               inicioLogin();
			}
		}
		super.onNewIntent(nIntent);
	}

	@SuppressLint("DefaultLocale")
	private void cargaLayoutPrincipal() {
		// Replaces the whole content view, so any bar or grid added before is discarded; inicio
		// must run afterwards to add new ones. setWillNotDraw(false) lets these containers run
		// their own onDraw.
		setContentView(R.layout.activity_principal);

		global = findViewById(R.id.global);
		global.setWillNotDraw(false);
		global.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		panel = findViewById(R.id.panel);
		panel.setWillNotDraw(false);
        fondo = findViewById(R.id.fondo);
        fondo.setWillNotDraw(false);
        barrido = findViewById(R.id.barrido);
		barrido.setWillNotDraw(false);
        mirada = findViewById(R.id.mirada);
        mirada.setWillNotDraw(false);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Scanning and gaze restart only when a board with pages is loaded and no load is running.
		// Music resumes unless the menu dialog is showing.
		if(tablero!=null) {
			if (tablero.getNumPaginas() > 0 && !cargando) {
				comienzaBarrido();
				if (misPreferencias.getHayDispMirada()) comienzaMirada();
			}
		}
		if (dialogo == null || !dialogo.isShowing()) {
			repMusica.reanudar();
		}
	}

	@Override
	protected void onPause() {
		// Everything that runs on a timer or makes sound is stopped. terminadaBarra is set so a
		// pending cargaPagina does not wait for a bar draw that will not finish.
		super.onPause();
		this.paraBarrido();
		this.paraMirada();
		celdaActiva = null;
		repMensajes.resetea();
		repMusica.pause();
		terminadaBarra = true;
	}

	/**
	 * With no board, the panel gets the default look and a non-cancelable menu is shown, so the
	 * user has to pick an action.
	 */
	private static void inicioDefecto(Context contexto) {
		dibujaEstiloPagina(null);
		dialogoMenu((Principal) contexto, false);
	}

	public void inicioLogin(){
		licenciaValida = false;
		startActivityForResult(new Intent(this,
				Login.class), ACTIVITY_LOGIN);
	}

    /**
     * Adds a new bar and grid to the panel, then waits for the first layout pass to learn the
     * display size, which the gaze setup and the page scaling both need. The board is chosen in
     * this order: the path from the intent or preferences if the file exists, then the start board
     * from preferences, and otherwise a reset with no board.
     */
    public void inicio(boolean comprobarActs) {
		if(comprobarActs) {
			new compruebaActsBackgroundTask().execute();
			new compruebaActsTablerosBackgroundTask().execute();
		}

		miBarra = new Barra(this);
		panel.addView(miBarra);

		miGrid = new Grid(this);
		panel.addView(miGrid);

		miGrid.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		global.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// The listener removes itself, so this block runs once per call to inicio.
						global.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						altoDisp = global.getHeight();
						anchoDisp = global.getWidth();

						inicializaMirada(Principal.this, anchoDisp, altoDisp);

						if(pathTableroAbierto != null && new File(pathTableroAbierto).exists()){
							new CargaTableroBackgroundTask(
									pathTableroAbierto).execute();
						} else {
							if (misPreferencias.getLanzaTabInicio()) {
								String tabInicio = misPreferencias
										.getNomTableroInicio();
								if (new File(tabInicio).exists()) {
									new CargaTableroBackgroundTask(
											tabInicio).execute();
								} else {
									// A start board that no longer exists is cleared in the
									// per-user preferences, whose file is named after the selected
									// user, and in misPreferencias, so the next start does not try
									// it again.
									SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Principal.this);
									String usuarioAct = settings.getString(
											Principal.this.getString(R.string.pref_usuario_selec),
											"");
									SharedPreferences.Editor  prefsEditor = getSharedPreferences(usuarioAct, Context.MODE_PRIVATE).edit();
									prefsEditor.putString(getResources().getString(R.string.pref_nom_tablero_inicio), "");
									prefsEditor.apply();
									misPreferencias
											.setNomTableroInicio("");
									reinicia(Principal.this);
								}
							} else {
								reinicia(Principal.this);
							}
						}
					}
				});
    }

	/**
	 * Resets the jump history, bar, music and messages, and restarts scanning and gaze.
	 * refrescaLayout then, after the next layout, reloads the current page, or shows the menu when
	 * the board has no pages.
	 */
	public static void reinicia(Context contexto) {
		reiniciaHistorialSaltos();
		celdaActiva = null;

		miBarra.borraTodo();
		repMusica.resetea();
		repMensajes.resetea();

		comienzaBarrido();
		if(misPreferencias.getHayDispMirada()) comienzaMirada();
		refrescaLayout(contexto);
	}

	public void inicializaSaltos() {
		// Starts a new history that holds only the start page. leeArchivoVersion calls it at the
		// end of every board read.
		historialSaltos = new ArrayList<Integer>();
		historialSaltos.add(indSaltoInicial);
	}

	/**
	 * Keeps the same list object, so anyone holding it sees the reset. Before the first board is
	 * read the list is still null and nothing happens.
	 */
	public static void reiniciaHistorialSaltos() {
		if (historialSaltos != null) {
			if (historialSaltos.size() > 0) {
				historialSaltos.removeAll(historialSaltos);
			}
			historialSaltos.add(indSaltoInicial);
		}
	}

	/**
	 * Unknown indices are ignored and leave the history unchanged. Example: with history [0, 2],
	 * jumping to 5 gives [0, 2, 5] and shows page 5.
	 */
	public static void saltaAPagina(int indPag) {
        Pagina siguiente = tablero.getPaginaByIndex(indPag);
        if (siguiente != null) {
			historialSaltos.add(indPag);
			cargaPagina(siguiente);
		}
	}

	/**
	 * The last entry is the page on screen, so going back shows the entry before it and removes
	 * the last one. Example: [0, 3, 5] shows page 3 and becomes [0, 3]. With a single entry
	 * nothing happens.
	 */
	public static void saltaAtras() {
		int ultimoInd = historialSaltos.size() - 1;
		if (ultimoInd > 0) {
			int indPrevio = historialSaltos.get(ultimoInd - 1);
			Pagina previa = tablero.getPaginaByIndex(indPrevio);
			if (previa != null) {
				historialSaltos.remove(ultimoInd);
				cargaPagina(previa);
			}
		}
	}

	/**
	 * "Next" is taken relative to the page on screen, the last history entry. The new page is
	 * appended, so going back returns to this page.
	 */
	public static void saltaSiguiente() {
		int indPag = historialSaltos.get(historialSaltos.size() - 1);
		Pagina siguiente = tablero.getPaginaSiguiente(indPag);
		if (siguiente != null) {
			Principal.historialSaltos.add(siguiente.getIndice());
			cargaPagina(siguiente);
		}
	}

	/**
	 * Same as saltaSiguiente, but asks the board for the page before the current one.
	 */
	public static void saltaPrevia() {
		int indPag = historialSaltos.get(historialSaltos.size() - 1);
		Pagina previa = tablero.getPaginaAnterior(indPag);
		if (previa != null) {
			historialSaltos.add(previa.getIndice());
			cargaPagina(previa);
		}
	}

	/**
	 * Going home also restarts the music player and cuts the history back to the start page alone.
	 */
	public static void saltaAInicio() {
		Pagina inicio = tablero.getPaginaByIndex(indSaltoInicial);
		if (inicio != null) {
			repMusica.resetea();
			reiniciaHistorialSaltos();
			cargaPagina(inicio);
		}
	}

	/**
	 * Draws a page in this order: style and size, grid, bar, conjugation, scanning overlay. The
	 * loop blocks the caller in 10 ms steps until the previous bar draw has reported that it
	 * finished through terminadaBarra. An exception during the sleep ends the wait.
	 */
	public static void cargaPagina(Pagina pg) {
		while (!terminadaBarra) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
				terminadaBarra = true;
			}
		}
		// The shadow luminance depends on the page background, so the cache is cleared here and
		// recomputed the next time it is asked for.
		luminanciaSombra = null;
		int[] tamTablero = dibujaEstiloPagina(pg);
		LayoutParams layoutParams = (LayoutParams) panel.getLayoutParams();
		layoutParams.width = tamTablero[0];
		layoutParams.height = tamTablero[1];

		miGrid.cargaPagina(pg, tamTablero);
		// Marked unfinished just before the bar is drawn. A later setTerminadaBarra(true) releases
		// the next cargaPagina.
		terminadaBarra = false;
		miBarra.dibujaBarra(pg);
		pg.setConjugacion();
		barrido.cargaPagina(miGrid, tamTablero);
		// Automatic sequential scanning starts only after the new page has been laid out, so the
		// overlay scans cells at their final positions.
		if (misPreferencias.getModoAcceso() == ModoAcc.BAR
				&& misPreferencias.getModoBarrido() == Preferencias.ModoBar.SECUENCIAL
				&& misPreferencias.getEmpezarBarridoAutom()) {
			global.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							global.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);

							comienzaBarrido();
						}
					});
		}
	}

	/**
	 * Establece el estilo de la página y devuelve su tamaño
	 * 
	 * @param pg
	 *            es la página
	 * @return tamanio es el tamaño de la página
	 */
	private static int[] dibujaEstiloPagina(Pagina pg) {
		int[] tamanio = new int[2];
		// Unless the background image changes it below, the page takes the whole display area.
		tamanio[0] = anchoDisp;
		tamanio[1] = altoDisp;

		// A null page means no board is loaded: the panel gets a fixed 6-pixel padding and a light
		// grey background.
		if (pg == null) {
			panel.setPadding(6, 6, 6, 6);
			global.setBackgroundResource(R.color.gris_claro);
		} else {
			EstiloPagina estPag = pg.getEstilo();

			int tamBorde = estPag.getTamBorde();
			panel.setPadding(tamBorde, tamBorde, tamBorde, tamBorde);

			int color = estPag.getColorFondo();

			fondo.setBackgroundColor(color);

			boolean estirarImg = estPag.getEstirarImg();

			// A stretched image is cropped to fill the area; otherwise it is fitted inside it.
			if (estirarImg) {
				fondo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				fondo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			boolean ajustarAImg = estPag.getAjustarAImg();

			String rutaFondo = pg.getImagenPath();
			File imgFile = new File(rutaFondo);
			if (imgFile.exists()) {
				Bitmap bitmap = Utilidades.escalaBitmap(
						imgFile.getAbsolutePath(), anchoDisp, altoDisp,
						!estirarImg);
				fondo.setImageBitmap(bitmap);
				// When the image is neither stretched nor used to adjust the page, the page takes
				// the scaled bitmap's size and the area around it is black. For example, if
				// escalaBitmap returns an 800×600 bitmap, the page becomes 800×600 instead of the
				// display size.
				if (!estirarImg && !ajustarAImg && bitmap != null) {
					tamanio[0] = bitmap.getWidth();
					tamanio[1] = bitmap.getHeight();
					fondo.setBackgroundResource(R.color.negro);
				}

			} else {
				fondo.setImageBitmap(null);
			}
		}

		return tamanio;
	}

	/**
	 * Tells the overlay which cell to highlight, then forces a redraw and a new layout pass so the
	 * highlight shows at once.
	 */
	public static void realzaCeldaActivacion(VerboActivableView cV) {
		barrido.realzaCeldaActivacion(cV);
		barrido.invalidate();
		barrido.requestLayout();
	}

	public static void desRealza() {
		barrido.desRealza();
	}

	/**
	 * A new activation is accepted only when no other cell is running its commands, and only if
	 * nothing is being spoken or activating while speaking is allowed. It records the time, resets
	 * the command counter and runs the first command.
	 */
	public static void activaCelda(CeldaView cV) {
		if (celdaActiva == null
				&& (!repMensajes.getEstaHablando() || misPreferencias
						.getActHabla())) {
			setTiempoUltimaPulsacion(SystemClock.elapsedRealtime());

			contadorCmd = 0;
			celdaActiva = cV;
			siguienteComando(cV.getCelda());
		}
	}

	/**
	 * Runs the cell's commands one per call, in file order, using contadorCmd. Example: for a cell
	 * with 2 commands, calls run command 0, then command 1, and the third call clears celdaActiva
	 * and, with automatic sequential scanning, restarts the scan.
	 */
	public static void siguienteComando(Celda celda) {
		if (contadorCmd < celda.getNumComandos()) {
			cmdActual = celda.getComando(contadorCmd++);
			cmdActual.ejecutate(celda);
		} else {
			celdaActiva = null;
			if (misPreferencias.getModoAcceso() == ModoAcc.BAR
					&& misPreferencias.getModoBarrido() == Preferencias.ModoBar.SECUENCIAL
					&& misPreferencias.getEmpezarBarridoAutom()) {
				barrido.activaBarridoSecuencial();
			}
		}
	}

	/**
	 * The bar fills two parallel lists, one flag and one content per element. Each pair goes to
	 * the message player in bar order.
	 */
	public static void leeTodo() {
		ArrayList<Boolean> esHablar = new ArrayList<Boolean>();
		ArrayList<String> contenido = new ArrayList<String>();
		miBarra.leeTodo(esHablar, contenido);

		Iterator<String> iterCont = contenido.iterator();
		Iterator<Boolean> iterHabla = esHablar.iterator();
		while (iterHabla.hasNext()) {
			repMensajes.habla(iterHabla.next(), iterCont.next());
		}
	}

	/**
	 * Joins only the flagged elements, each with a space in front. Example: elements ("hola",
	 * true), (a sound path, false), ("tú", true) give " hola tú".
	 */
	public static String mensajeBarra (){
		ArrayList<Boolean> esHablar = new ArrayList<Boolean>();
		ArrayList<String> contenido = new ArrayList<String>();
		miBarra.leeTodo(esHablar, contenido);
		Iterator<String> iterCont = contenido.iterator();
		Iterator<Boolean> iterHabla = esHablar.iterator();
		String mensaje = "";
		while (iterHabla.hasNext()) {
			// Cada elemento de la barra tiene su contenido, se avanza siempre en paralelo
			String elemento = iterCont.next();
			if (iterHabla.next() == true){
				mensaje += " " + elemento;
			}
		}
		return mensaje;
	}

	/**
	 * An empty bar stores nothing. Otherwise the note gets the next index and the bar is
	 * highlighted. The page's note slots are updated and the notes saved only after the overlay
	 * finishes its next draw, and the listener removes itself so this happens once.
	 */
	public static void addNota() {
		final ArrayList<ComandoDecir> contenTemp = miBarra.getContenido();
		final int ind;
		if (!contenTemp.isEmpty()) {
			ind = notasUsuario.size();
			final Nota nota = new Nota(ind,contenTemp);
			notasUsuario.add(nota);
			miBarra.ilumina();

			barrido.setOnDibujoCompletadoListener(new OnDibujoCompletadoListener() {
						@Override
						public void onDibujoCompletado() {
							getBarrido().removeOnDibujoCompletadoListener();
							miGrid.getPagina().actualizaNota(ind, nota);
							actualizaNotas();
						}
					});
		}
	}

	/**
	 * Answers follow the same deferred pattern as notes, but only the page is updated and nothing
	 * is written to disk.
	 */
	public static void addRespuesta(Celda celda) {
		final int ind = respuestasUsuario.size();
		final Respuesta r = new Respuesta(ind, celda);
		respuestasUsuario.add(r);

		barrido.setOnDibujoCompletadoListener(new OnDibujoCompletadoListener() {
					@Override
					public void onDibujoCompletado() {
						getBarrido().removeOnDibujoCompletadoListener();
						miGrid.getPagina().actualizaRespuesta(ind, r);
					}
				}
		);
	}

	/**
	 * The list passed in becomes the stored list, and the page and notes zip are then refreshed
	 * from it.
	 */
	public static void setNotasUsuario(final ArrayList<Nota> notasEntrada) {
		notasUsuario = notasEntrada;
		actualizaNotas();
	}

	/**
	 * Deletes the note's image files and removes the note. Then it renames the image files of
	 * every later note so the index part of the name matches the new position. An index out of
	 * range only refreshes and saves.
	 */
	public static void removeNotaUsuario(int ind) {
		if (ind < notasUsuario.size()) {
			for (ComandoDecir cmd : notasUsuario.get(ind).getContenido()) {
				String ruta = cmd.getImagenPath();
				File file = new File(ruta);
				file.delete();
			}
			notasUsuario.remove(ind);

			// Se reasignan índices posteriores al eliminado
			int numNotas = notasUsuario.size();
			for (int i = ind; i < numNotas; i++) {
				for (ComandoDecir cmd : notasUsuario.get(i).getContenido()) {
					String ruta = cmd.getImagenPath();
					File file = new File(ruta);
					if (file.exists()) {
						// Example: after removing note 1, the former note 2 is at i = 1. Its image
						// ".../nota_2_0.png" splits on "_" into [".../nota", "2", "0.png"]; every
						// part but the last two is joined again, and the new index and the last
						// part are added, giving ".../nota_1_0.png". The command's path is updated
						// to the new name.
						String[] vRuta = ruta.split("_");
						int tam = vRuta.length;
						if (tam > 1) {
							String comun = TextUtils.join("_", Arrays.copyOfRange(
									vRuta, 0, tam - 2));
							String rutaNueva = comun + "_" + i + "_"
									+ vRuta[tam - 1];
							File fileNuevo = new File(rutaNueva);
							file.renameTo(fileNuevo);
							cmd.setImagenPath(rutaNueva);
						}

					}
				}
			}
		}
		actualizaNotas();
	}

	/**
	 * The list and the temporary notes folder are cleared at once. The page and the notes zip are
	 * updated after the overlay's next draw.
	 */
	public static void borraTodasNotasUsuario() {
		notasUsuario.removeAll(notasUsuario);
		String path = Utilidades.getPathCarpetaTmpNotas();
		File raiz = new File(path);
		if (raiz.exists()) {
			Utilidades.borraDirectorio(raiz);
		}
		barrido.setOnDibujoCompletadoListener(new OnDibujoCompletadoListener() {
					@Override
					public void onDibujoCompletado() {
						getBarrido().removeOnDibujoCompletadoListener();
						actualizaNotas();
					}
				});
	}

	/**
	 * @return la página actual
	 */
	public static Pagina getPagina() {
		return miGrid.getPagina();
	}

	public static Conjugacion getConjugacion() {
		return conjugacion;
	}

	/**
	 * Every note change ends here. The page on screen, if any, shows the list, and guardaNotas
	 * rewrites the notes zip.
	 */
	public static void actualizaNotas() {
		Pagina pag = miGrid.getPagina();
		if (pag != null) {
			pag.setNotas(notasUsuario);
		}
		guardaNotas();
	}

	/**
	 * Asks the page to show the next set of notes; it needs a page to be loaded.
	 */
	public static void masNotas() {
		Pagina pag = miGrid.getPagina();
		pag.masNotas(notasUsuario);
	}

	/**
	 * Answers are cleared at once and the page is updated after the overlay's next draw.
	 */
	public static void borraTodasRespuestasUsuario() {
		respuestasUsuario.removeAll(respuestasUsuario);
		barrido.setOnDibujoCompletadoListener(new OnDibujoCompletadoListener() {
					@Override
					public void onDibujoCompletado() {
						getBarrido().removeOnDibujoCompletadoListener();
						actualizaRespuestas();
					}
				});
	}

	public static void actualizaRespuestas() {
		Pagina pag = miGrid.getPagina();
		if (pag != null) {
			pag.setRespuestas(respuestasUsuario);
		}
	}

	public static void masRespuestas() {
		Pagina pag = miGrid.getPagina();
		pag.masRespuestas(respuestasUsuario);
	}

	public static void masPrediccionTexto() {
		miBarra.masPrediccionTexto();
	}

	public static ArrayList<Nota> getNotasUsuario() {
		return notasUsuario;
	}

	public static ArrayList<Respuesta> getRespuestasUsuario() {
		return respuestasUsuario;
	}

	public static void setModoBorrarNotas(Celda omitir) {
		modoBorrarNotas = true;
		miGrid.setModoBorrarNotas(omitir);
	}

	public static void removeModoBorrarNotas() {
		modoBorrarNotas = false;
		miGrid.removeModoBorrarNotas();
	}

	public static boolean getModoBorrarNotas() {
		return modoBorrarNotas;
	}

	/**
	 * Guarda las notas de usuario en el archivo zip de notas del sistema
	 * @return código de error
	 */
	@SuppressLint("DefaultLocale")
	public static int guardaNotas() {
		// Returns OK_NOTAS on success, ERROR_NOTAS if any step throws, and -1 when the temporary
		// folder cannot be created.
		int resultado = OK_NOTAS;

		int numNotas = notasUsuario.size();
		if (numNotas < 0) {
			return resultado;
		}

		// Obtenemos las rutas a las carpetas necesarias
		String pathSys = Utilidades.getPathCarpetaNotasSis();
		File nvSys = new File(pathSys);
		String pathTmp = Utilidades.getPathCarpetaTmpNotas();
		String nombreConfig = Utilidades.getNombreConfigNotas();
		File nvTmp = new File(pathTmp);

		if (!nvTmp.exists()) {
			nvTmp.mkdirs();
		}

		if (!nvTmp.exists()) {
			return -1;
		}

		File file = new File(nvTmp, nombreConfig);
		try {
			//Obtenemos la ruta del archivo zip
			String pathZipNotas = Utilidades.getPathArchivoNotasSis();
			File archivoZip = new File(pathZipNotas);

			/*
			* En caso de que no queden notas se elimina el archivo, en caso de
			* haber notas pero no existir el archivo se crea; si existían notas
			* pero ya se ha borrado el archivo por cualquier causa también se
			* vuelve a crear.
			*/
			if (numNotas == 0) {
				// With no notes left, the notes zip goes away. The whole system notes folder is
				// removed when it is empty or holds only the zip; otherwise only the zip is
				// deleted, so any other files stay.
				File[] listaArchivos = nvSys.listFiles();
				if (listaArchivos == null || listaArchivos.length == 0) {
					Utilidades.borraDirectorio(nvSys);
				} else if (listaArchivos.length == 1 && listaArchivos[0].compareTo(archivoZip) == 0){
					Utilidades.borraDirectorio(nvSys);
				} else {
					// Eliminamos el zip
					archivoZip.delete();
				}
				return resultado;
			} else {
				if (!nvSys.exists()) {
					nvSys.mkdirs();
				}
			}

			if (!file.exists()) {
				file.createNewFile();
			}

			/*
			* Creamos el archivo de configuración
			*/
			FileOutputStream fos = new FileOutputStream(file);
			// The config is an INI file with one page per note and one single-column row per bar
			// element. Example: a note with 2 elements becomes [Page1] with index=0, n_rows=2,
			// n_cols=1 and n_cells=2, followed by [Page1Cell1] row=0 and [Page1Cell2] row=1, each
			// holding its text and picture file name. cargaNotasArchivo reads the same layout.
			PrintWriter ficConfig = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(fos)));
			String linea = "";
			linea = "[File]";
			ficConfig.println(linea);
			linea = "format_Version=1";
			ficConfig.println(linea);
			ficConfig.println();

			int numPag = notasUsuario.size();
			linea = "[Board]";
			ficConfig.println(linea);
			linea = "n_pages=" + numPag;
			ficConfig.println(linea);
			ficConfig.println();

			for (int k = 0; k < numPag; k++) {
				linea = "[Page" + (k + 1) + "]";
				ficConfig.println(linea);
				linea = "index=" + (k);
				ficConfig.println(linea);
				linea = "tab=" + 0;
				ficConfig.println(linea);
				linea = "name=" + (k);
				ficConfig.println(linea);

				ArrayList<ComandoDecir> listaComandos = notasUsuario.get(k)
						.getContenido();

				int numComandos = listaComandos.size();
				linea = "n_rows=" + numComandos;
				ficConfig.println(linea);
				linea = "n_cols=1";
				ficConfig.println(linea);
				linea = "n_cells=" + numComandos;
				ficConfig.println(linea);
				ficConfig.println();

				for (int i = 0; i < numComandos; i++) {
					ComandoDecir cd = listaComandos.get(i);
					linea = "[" + "Page" + (k + 1) + "Cell" + (i + 1) + "]";
					ficConfig.println(linea);
					linea = "row=" + i;
					ficConfig.println(linea);
					linea = "col=0";
					ficConfig.println(linea);
					String contenido = cd.getMensaje();
					linea = "text=" + contenido;
					ficConfig.println(linea);
					String rutaImg = cd.getImagenPath();
					// Only the file name is stored. Loading puts the temporary folder and
					// resources folder back in front of it.
					linea = "picture=" + rutaImg.substring(rutaImg.lastIndexOf("/") + 1);
					ficConfig.println(linea);
					ficConfig.println();
				}

				ficConfig.println();
			}

			// The writer is closed before zipping so the config text is flushed to the file that
			// goes into the zip.
			ficConfig.close();
			/*
			 * Actualizamos el archivo zip
			 */
			Utilidades.zipFolder(pathTmp, pathZipNotas);
		} catch (Exception e) {
			resultado = ERROR_NOTAS;
		}
		return resultado;
	}

	/**
	 * Notes are loaded at start-up only when the notes zip exists; otherwise the list stays empty.
	 */
	public static void cargaNotasUsuario(Context contexto) {
		String pathZipNotas = Utilidades.getPathArchivoNotasSis();
		File archivoZip = new File(pathZipNotas);
		if (archivoZip.exists()) {
			cargaNotasArchivo(contexto, pathZipNotas, false);
		}
	}

	/**
	 * Carga las notas de usuario desde un archivo zip
	 * 
	 * @param contexto
	 *            es el contexto
	 * @param pathZip
	 *            es la ruta al archivo zip
	 * @param reemplazar
	 *            indica si se trata de una importación, que se descomprime
	 *            en su propia carpeta temporal
	 * @return el código de error
	 */
	public static int cargaNotasArchivo(Context contexto,
										String pathZip, boolean reemplazar) {
		// Notes read here are added after the current ones, not in their place. reemplazar only
		// chooses an emptied import folder instead of the normal temporary folder. Errors while
		// reading are swallowed, so the result is always OK_NOTAS and any notes read before the
		// error stay in the list.
		int resultado = OK_NOTAS;
		File archivoZip = new File(pathZip);
		if (archivoZip.exists()) {
			String pathTmp;
			if (reemplazar) {
				pathTmp = Utilidades.getPathCarpetaTmpImportNotas();
				File nvTmp = new File(pathTmp);
				if (nvTmp.exists()) {
					Utilidades.borraDirectorio(nvTmp);
				}
				nvTmp.mkdirs();
			} else {
				pathTmp = Utilidades.getPathCarpetaTmpNotas();
				File nvTmp = new File(pathTmp);
				if (!nvTmp.exists()) {
					nvTmp.mkdirs();
				}
			}
			try {
				Utilidades.unpackZip(pathZip, pathTmp, null);

				String nombreFic = pathTmp + Utilidades.getNombreConfigNotas();
				ArchivoIni ini = new ArchivoIni(nombreFic);
				int numPag = ini.getInt("Board", "n_pages", 0);

				for (int i = 0; i < numPag; i++) {
					int numCel = ini.getInt("Page" + (i + 1), "n_cells", 0);
					if (numCel > 0) {

						ComandoDecir[] comandosTemp = new ComandoDecir[numCel];
						for (int k = 0; k < numCel; k++) {
							String seccion = "Page" + (i + 1) + "Cell"
									+ (k + 1);
							// Cells go into the slot given by their row value, so the order of
							// sections in the file does not matter. A cell with neither picture
							// nor text leaves its slot null and is dropped below. Example:
							// n_cells=3 with rows 0 and 2 filled and row 1 empty gives a note of 2
							// elements.
							int pos = ini.getInt(seccion, "row", 0);
							String texto = ini.getString(seccion, "text", "");
							String rutaImagen = ini.getString(seccion,
									"picture", "");
							if (!rutaImagen.isEmpty()) {
								rutaImagen = pathTmp
										+ Utilidades.getCarpetaRecursos()
										+ rutaImagen;
							} else if(texto.isEmpty()){
								comandosTemp[pos] = null;
								continue;
							}
							comandosTemp[pos] = new ComandoDecir(contexto,
									texto, true, rutaImagen, true, "", false);
						}
						ArrayList<ComandoDecir> comandos = new ArrayList<ComandoDecir>();
						for (int k = 0; k < numCel; k++) {
							if(comandosTemp[k] != null) {
								comandos.add(comandosTemp[k]);
							}
						}
						// Pages with no cells add no note, so each new note's index is the list
						// size at that moment.
						Nota nota = new Nota(notasUsuario.size(), comandos);
						notasUsuario.add(nota);
					}
				}
			} catch (Exception e) {
			}
		}
		return resultado;
	}

	/**
	 * Método responsable de la reproducción de los mensajes
	 * 
	 * @param comando
	 *            es el comando a reproducir
	 */
	public static void comunica(ComandoDecir comando) {
		// The bar gets the element first. nuevoElementoCompleto may return an earlier element that
		// it has just completed, and that element is spoken before the new one. Nothing is spoken
		// when reading messages is off and a bar is shown.
		ComandoDecir barraTemp = miBarra.nuevoElementoCompleto(comando);
		if (misPreferencias.getLeeMensaje() || !miBarra.hayBarra()) {
			if (barraTemp != null) {
				String barraSonido = barraTemp.getSonido();
				repMensajes.habla(barraSonido.equals(""),
						barraTemp.getMensaje());
			}
			String sonidoComando = comando.getSonido();
			// The command's text is spoken only when it has no sound and its text is not empty;
			// otherwise its sound string goes to the player.
			if (sonidoComando.equals("") && !comando.getMensaje().equals("")) {
				repMensajes.habla(true, comando.getMensaje());
			} else {
				repMensajes.habla(false, sonidoComando);
			}
		}
	}

	/**
	 * Añade una nota al contenido del cuadro de texto y la reproduce
	 * 
	 * @param nota
	 *            es la nota
	 */
	public static void comunica(Nota nota) {
		// Every element of the note is added to the bar, then the note's full text is spoken in
		// one call rather than element by element.
		for (ComandoDecir comando : nota.getContenido()) {
			miBarra.nuevoElementoCompleto(comando);
		}
		String texto = nota.getTextoGlobal();
		repMensajes.habla(true, texto);
	}

	public static void escribeLetras(ComandoLetras comando) {
		// nuevoElementoLetras returns two texts. The first is spoken whenever it is not empty; the
		// second only when the preference to read completed words is off.
		String[] textoBarra = miBarra.nuevoElementoLetras(comando);
		if (misPreferencias.getLeeMensaje()) {
			if (textoBarra[0].length() > 0) {
				repMensajes.habla(true, textoBarra[0]);
			}
			if (!misPreferencias.getLeePalabrasComp()) {
				if (textoBarra[1].length() > 0) {
					repMensajes.habla(true, textoBarra[1]);
				}
			}

		}
	}

	public static void desvanece(int indicePag, boolean desvanecer) {
		miGrid.desvanece(indicePag, desvanecer);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The speech players are released and then the whole process is ended, so none of the
		// static state in this class carries over to the next launch.
		repMensajes.destroy();
		repBarrido.destroy();
		Process.killProcess(Process.myPid());
		super.onDestroy();
	}

	/**
	 * Entrada de datos por ratón
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Mouse buttons drive scanning only in scanning access mode with mouse access on. In
		// manual mode the configured button activates or advances the scan; in sequential mode
		// either configured button activates it. BTN_CLQR matches both the primary branch and the
		// secondary-or-back branch. Events not handled return false.
		if (misPreferencias.getModoAcceso() == ModoAcc.BAR) {
			boolean isMouseEvent = event.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS
					|| event.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE;
			if (isMouseEvent && misPreferencias.getHabAccesoRaton()) {
				int state = event.getButtonState();
				if ((state & MotionEvent.BUTTON_PRIMARY) != 0) {
					if (misPreferencias.getModoBarrido() == Preferencias.ModoBar.MANUAL) {
						if (misPreferencias.getActBarridoRaton() == Preferencias.BtnRaton.BTN_IZQ || misPreferencias.getActBarridoRaton() == BtnRaton.BTN_CLQR) {
							barrido.activaBarrido();
							return true;
						} else if (misPreferencias.getSigBarridoRaton() == Preferencias.BtnRaton.BTN_IZQ || misPreferencias.getSigBarridoRaton() == BtnRaton.BTN_CLQR) {
							barrido.sigBarrido();
							return true;
						}
					} else if (misPreferencias.getActBarridoRaton() == Preferencias.BtnRaton.BTN_IZQ || misPreferencias.getActBarridoRaton() == Preferencias.BtnRaton.BTN_CLQR || misPreferencias.getSigBarridoRaton() == BtnRaton.BTN_IZQ || misPreferencias.getSigBarridoRaton() == BtnRaton.BTN_CLQR) {
						barrido.activaBarridoSecuencial();
						return true;
					}
				} else if ((state & MotionEvent.BUTTON_SECONDARY) != 0 || (state & MotionEvent.BUTTON_BACK) != 0) {
					if (misPreferencias.getModoBarrido() == Preferencias.ModoBar.MANUAL) {
						if (misPreferencias.getActBarridoRaton() == Preferencias.BtnRaton.BTN_DER || misPreferencias.getActBarridoRaton() == BtnRaton.BTN_CLQR) {
							barrido.activaBarrido();
							return true;
						} else if (misPreferencias.getSigBarridoRaton() == Preferencias.BtnRaton.BTN_DER || misPreferencias.getSigBarridoRaton() == Preferencias.BtnRaton.BTN_CLQR) {
							barrido.sigBarrido();
							return true;
						}
					} else if (misPreferencias.getActBarridoRaton() == Preferencias.BtnRaton.BTN_DER || misPreferencias.getActBarridoRaton() == Preferencias.BtnRaton.BTN_CLQR || misPreferencias.getSigBarridoRaton() == BtnRaton.BTN_DER || misPreferencias.getSigBarridoRaton() == Preferencias.BtnRaton.BTN_CLQR) {
						barrido.activaBarridoSecuencial();
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Entrada de datos por joystick y teclado
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			boolean isMouse = event.getSource() == InputDevice.SOURCE_MOUSE;
			// In lock task mode, Back from any source other than a mouse is consumed, so the
			// pinned app cannot be left this way. Otherwise it gets the default handling, which
			// leads to onBackPressed.
			if (keyCode == KeyEvent.KEYCODE_BACK && !isMouse){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					boolean enBloqueo = mngr.isInLockTaskMode();
					if (enBloqueo){
						return true;
					} else {
						return super.onKeyDown(keyCode, event);
					}
				} else {
					return super.onKeyDown(keyCode, event);
				}
			}
			// Keys drive scanning only in scanning access mode. Each input type needs its own
			// access preference and compares the key with its configured activate and advance
			// keys.
			if (misPreferencias.getModoAcceso() == ModoAcc.BAR) {
				boolean isKeyboard = (event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD;
				boolean isJoypad = event.getSource() == InputDevice.SOURCE_GAMEPAD
						|| event.getSource() == InputDevice.SOURCE_JOYSTICK;
				if (isKeyboard && misPreferencias.getHabAccesoTeclado()) {
					int actB = misPreferencias.getActBarridoTeclado();
					int sigB = misPreferencias.getSigBarridoTeclado();
					if (actB == keyCode) {
						if (misPreferencias.getModoBarrido() == Preferencias.ModoBar.MANUAL) {
							barrido.activaBarrido();
						} else {
							barrido.activaBarridoSecuencial();
						}
						return true;
					} else if (sigB == keyCode) {
						if (misPreferencias.getModoBarrido() == Preferencias.ModoBar.MANUAL) {
							barrido.sigBarrido();
						} else {
							barrido.activaBarridoSecuencial();
						}
						return true;
					}
				} else if (isMouse && misPreferencias.getHabAccesoRaton()) {
					return true;
				} else if (isJoypad && misPreferencias.getHabAccesoJoy()
						&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					// Maps gamepad buttons to 1 to 8 for comparison with the preferences. For
					// example, KEYCODE_BUTTON_1 gives 1 and KEYCODE_BUTTON_8 gives 8; any other
					// key gives 0.
					int button = keyCode - KeyEvent.KEYCODE_BUTTON_1 + 1;
					if (button < 1 || button > 8) {
						button = 0;
					}
					if (misPreferencias.getActBarridoJoy() == button) {
						if (misPreferencias.getModoBarrido() == Preferencias.ModoBar.MANUAL) {
							barrido.activaBarrido();
						} else {
							barrido.activaBarridoSecuencial();
						}
						return true;
					} else if (misPreferencias.getSigBarridoJoy() == button) {
						if (misPreferencias.getModoBarrido() == Preferencias.ModoBar.MANUAL) {
							barrido.sigBarrido();
						} else {
							barrido.activaBarridoSecuencial();
						}
						return true;
					}
				}
			}
		} catch (Exception e) {

		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Entrada de datos por pantalla táctil
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch-down advances manual scanning or activates sequential scanning. The event is
		// still passed to the default handler afterwards.
		if (misPreferencias.getModoAcceso() == ModoAcc.BAR) {
			boolean isTouch = event.getSource() == InputDevice.SOURCE_TOUCHSCREEN;
			if (isTouch && misPreferencias.getHabAccesoTactil()) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (misPreferencias.getModoBarrido() == Preferencias.ModoBar.MANUAL) {
							barrido.sigBarrido();
						} else {
							barrido.activaBarridoSecuencial();
						}
						break;
					case MotionEvent.ACTION_UP:
						break;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/*
	 * ------------------------------------------------ Recibe los mensajes de
	 * las actividades lanzadas
	 * -------------------------------- --------
	 */
	@SuppressLint("DefaultLocale")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 2296){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (Environment.isExternalStorageManager()) {
					continua();
				} else {
					Toast.makeText(this, "Allow permission for storage access!", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == ACTIVITY_ABRIR_TABLERO
				&& resultCode == RESULT_OK) {
			// A newly opened board starts with no answers and with conjugation reset to first
			// person singular infinitive before it is loaded.
			borraTodasRespuestasUsuario();
			conjugacion.setTiempoGram(Conjugacion.TiempoGram.INFINITIVO);
			conjugacion.setPersonaGram(Conjugacion.PersGram.PRIMERA);
			conjugacion.setNumeroGram(Conjugacion.NumGram.SINGULAR);
			String path = data
					.getStringExtra(Utilidades.extraTablero);

			new CargaTableroBackgroundTask(path).execute();
		}  else if (requestCode == ACTIVITY_LOGIN) {
			// After a successful login, bar and grid are built if start-up never reached inicio.
			// Otherwise the layout is refreshed and lock task mode is set to match the preference
			// again.
			if (resultCode == RESULT_OK) {
				licenciaValida = true;
				if(miGrid == null || miBarra == null){
					inicio(data.getBooleanExtra(Utilidades.extraComprobarActs, true));
				} else {
					refrescaLayout(Principal.this);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						boolean enBloqueo = false;

						ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
						enBloqueo = mngr.isInLockTaskMode();
						if(misPreferencias.getBloqueoBotones() && !enBloqueo){
							startLockTask();
						}else if(!misPreferencias.getBloqueoBotones() && enBloqueo){
							stopLockTask();
						}
					}
				}
			} else {
				// RESULT_CERRAR closes the app. Any other unsuccessful result shows the login
				// again, so the board cannot be used without a successful login.
				if(resultCode == RESULT_CERRAR){
					licenciaValida = false;
					cerrar();
				} else {
					inicioLogin();
				}
			}
		} else if (requestCode == ACTIVITY_PREFERENCIAS) {
			// When the settings screen reports RESULT_REVOCAR, the login screen is shown.
			// Otherwise the new settings are applied by refreshing the layout and matching lock
			// task mode to the preference.
			if(resultCode == RESULT_REVOCAR){
				inicioLogin();
			} else {
				refrescaLayout(Principal.this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					boolean enBloqueo = false;

					ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					enBloqueo = mngr.isInLockTaskMode();
					if(misPreferencias.getBloqueoBotones() && !enBloqueo){
						startLockTask();
					}else if(!misPreferencias.getBloqueoBotones() && enBloqueo){
						stopLockTask();
					}
				}
			}
		} else if (requestCode == ACTIVITY_WIFI) {
			inicioLogin();
		} else if (requestCode == ACTIVITY_COMPRAR_LICENCIA_EXP) {
			inicioLogin();
		} else if (requestCode == ACTIVITY_COMPRAR_LICENCIA_ACTIVA) {
			inicio(true);
		} else if (requestCode == ACTIVITY_CALIBRAR){

		} else {
			refrescaLayout(Principal.this);
		}
	}

	/**
	 * Applies the window flags from the current preferences. After the next layout pass it
	 * measures the display again and redraws: with a loaded board it cancels the menu and reloads
	 * the page at the top of the history, and otherwise it shows the default menu. The context
	 * must be the Principal activity, since it is cast to Activity here and to Principal in
	 * inicioDefecto.
	 */
	public static void refrescaLayout(final Context contexto) {
		Window ventana = ((Activity) contexto).getWindow();

		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				|| !misPreferencias.getPantallaCompleta()) {
			ventana.getDecorView().setSystemUiVisibility(flagsBarra);
			ventana.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			ventana.getDecorView().setSystemUiVisibility(flagsCompl);
			final View decorView = ventana.getDecorView();
			decorView
					.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
								decorView.setSystemUiVisibility(flagsCompl);
							}
						}
					});
		}

		if (misPreferencias.getPantallaEncendida()) {
			ventana.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			ventana.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		panel.invalidate();
		panel.requestLayout();

		global.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						global.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						altoDisp = global.getHeight();
						anchoDisp = global.getWidth();
						repMusica.reanudar();

						if (tablero!=null && tablero.getNumPaginas() > 0) {
							// Al cancelar todo se invoca al onCancel() y se
							// restaura el modo de acceso
							if (dialogo != null) {
								dialogo.setCancelable(true);
								dialogo.cancel();
							}
							// Top of the history, kept at 0 when the list is empty.
							int ind = historialSaltos.size() - 1;
							if (ind <= 0) {
								ind = 0;
							}
							cargaTableroActual(ind, contexto);
						} else {
							inicioDefecto(contexto);
						}
					}

				});

	}

	/**
	 * The faded-cell state is saved before the page is reloaded and put back afterwards, so a
	 * refresh keeps cells that were faded.
	 */
	private static void cargaTableroActual(int ind, Context contexto) {
		if (tablero != null && tablero.getNumPaginas() > 0) {
			int indAbs = historialSaltos.get(ind);

			Pagina pagActual = tablero.getPaginaByIndex(indAbs);

			CeldaView.Desvanecida[] tabDes = miGrid.getDesvanecidas();
			cargaPagina(pagActual);
			miGrid.setDesvanecidas(tabDes);

			actualizaNotas();
			actualizaRespuestas();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// For PRQ_MULT, start-up goes on only when every permission asked for was granted;
		// otherwise the app closes. Positions are looked up by name instead of assuming the
		// request order.
		switch (requestCode) {
			case PRQ_MULT:
				// permisos_escritura
				int posicion_permisos_escritura = Arrays.asList(permissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE);

				// permisos_lectura
				int posicion_permisos_lectura = Arrays.asList(permissions).indexOf(Manifest.permission.READ_EXTERNAL_STORAGE);

				int posicion_permisos_telefono = Arrays.asList(permissions).indexOf(Manifest.permission.READ_PHONE_STATE);
				// Only the missing permissions are asked for (onCreate): one not in the answer was already granted
				if(posicion_permisos_escritura >= 0 || posicion_permisos_lectura >= 0 || posicion_permisos_telefono >= 0) {
					if ((posicion_permisos_escritura < 0 || grantResults[posicion_permisos_escritura] == PackageManager.PERMISSION_GRANTED) && (posicion_permisos_lectura < 0 || grantResults[posicion_permisos_lectura] == PackageManager.PERMISSION_GRANTED) &&
						(posicion_permisos_telefono < 0 || grantResults[posicion_permisos_telefono] == PackageManager.PERMISSION_GRANTED)) {
						continua();
					} else {
						cerrar();
					}
				} else {
					cerrar();
				}

				return;
			case PRQ_SEND_SMS:
				// Once SMS permission is granted, the command in progress sends its message if it
				// is an SMS command.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (cmdActual.getClass() == ComandoSMS.class) {
						((ComandoSMS) cmdActual).mandaMensaje();
					}
				}
			default:
				return;
		}


	}

	@Override
	public void onBackPressed() {
		// Back opens the menu, or the password dialog when the app is locked. It does nothing
		// while a menu dialog is showing.
		if (dialogo == null || !dialogo.isShowing()) {
			if (!misPreferencias.getBloqueado()) {
				dialogoMenu(this, true);
			} else {
				dialogoProteccion(this, true);
			}
		}
	}

	/**
	 * Muestra el diálogo de opciones de aplicación de la actividad principal
	 * 
	 * @param cancelable
	 *            indica si el diálogo es cancelable
	 */
	public static void dialogoMenu(final Principal principal, boolean cancelable) {
		// Scanning, gaze, speech and music stop while the menu is open. Its cancel listener brings
		// back music, automatic sequential scanning and gaze. Item clicks go to opcionSeleccionada
		// with the list position.
		paraBarrido();
		paraMirada();
		celdaActiva = null;
		repMensajes.resetea();
		repMusica.pause();
		AlertDialog.Builder builder = new AlertDialog.Builder(principal);

		builder.setCancelable(cancelable);

		// MenuListAdapter is an inner class, so it is built on the given activity instance.
		ListAdapter adaptador = principal.new MenuListAdapter(principal);

		builder.setAdapter(adaptador, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				opcionSeleccionada(principal, dialog, pos);
			}
		}).setIcon(R.drawable.ic_launcher).setTitle(R.string.nombre_aplicacion);

		dialogo = builder.create();

		dialogo.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Principal.repMusica.reanudar();
				if (Principal.misPreferencias.getModoAcceso() == ModoAcc.BAR
						&& Principal.misPreferencias.getModoBarrido() == Preferencias.ModoBar.SECUENCIAL
						&& Principal.misPreferencias.getEmpezarBarridoAutom()) {
					Principal.barrido.activaBarridoSecuencial();
				}
				if (Principal.misPreferencias.getHayDispMirada()) comienzaMirada();
			}
		});
		dialogo.show();
	}

	/**
	 * The right password opens a cancelable menu. A wrong one shows a message and, like Cancel or
	 * Back, resumes music, scanning and gaze without opening the menu.
	 */
	public void dialogoProteccion(final Principal principal, boolean cancelable){
		paraBarrido();
		paraMirada();
		repMensajes.resetea();
		repMusica.pause();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialog = inflater.inflate(R.layout.dialog_proteccion, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder
				.setView(dialog);
		alertDialogBuilder.setIcon(R.drawable.ic_launcher).setTitle(R.string.nombre_aplicacion);
		final EditText et = dialog.findViewById(R.id.et_password_prot);
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Si la contraseña es correcta
				if(misPreferencias.getPassword().equals(et.getText().toString())) {
					dialog.dismiss();
					dialogoMenu(principal, true);
				} else {
					Toast.makeText(Principal.this, getResources().getString(R.string.contras_incorrecta), Toast.LENGTH_LONG).show();
					cancelaDialogProtec(dialog);
				}
			}
		});
		// Si cancela, vuelve a empezar el procedimiento de lectura
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				cancelaDialogProtec(dialog);
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelaDialogProtec(dialog);
			}
		});
		alertDialog.show();
	}
	/**
	 * Brings back what dialogoProteccion stopped, in the same way as the menu's cancel listener,
	 * then closes the dialog.
	 */
	private void cancelaDialogProtec(final DialogInterface dialog)
	{
		repMusica.reanudar();
		if (misPreferencias.getModoAcceso() == ModoAcc.BAR
				&& misPreferencias.getModoBarrido() == Preferencias.ModoBar.SECUENCIAL
				&& misPreferencias.getEmpezarBarridoAutom()) {
			barrido.activaBarridoSecuencial();
		}
		if (misPreferencias.getHayDispMirada()) comienzaMirada();
		dialog.dismiss();
	}
	/**
	 * Funcionalidad correspondiente a las opciones de aplicación
	 * 
	 * @param dialog
	 *            es el diálogo invocado
	 * @param id
	 *            es el id del botón
	 * @return true si pudo ejecutarse
	 */
	public static boolean opcionSeleccionada(final Principal principal, DialogInterface dialog, int id) {
		// Once an option is picked, cancelling this dialog later no longer resumes music, scanning
		// or gaze; the chosen action decides what runs next. Positions: 0 settings, 1 open board,
		// 2 web page for getting boards, 3 exit confirmation. Any other position returns false.
		dialogo.setOnCancelListener(null);

		if (id == 0) {
			Intent intent = new Intent(principal, SettingsActivity.class);

			principal.startActivityForResult(intent,
					ACTIVITY_PREFERENCIAS);

		} else if (id == 1) {
			Intent intent = new Intent(principal, AbrirArchivo.class);
			principal.startActivityForResult(intent,
					ACTIVITY_ABRIR_TABLERO);

		} else if (id == 2) {
			principal.startActivityForResult(new Intent(Intent.ACTION_VIEW,
					Uri.parse(principal.getResources().getString(
							R.string.link_conseguir_tableros))),
					ACTIVITY_CONSEGUIR_TABLEROS);
		} else if (id == 3) {
			Utilidades.dialogoSalir(principal, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogo, int id) {
							// If the user chooses not to exit, the board is redrawn, or the menu
							// is shown again when no board has pages.
							dialogo.cancel();
							if ((tablero!=null) && tablero.getNumPaginas() > 0) {
								refrescaLayout(principal);
							} else {
								dialogoMenu(principal, false);
							}
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogo, int id) {
							principal.cerrar();
						}
					});
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Saves the notes, deletes the temporary board and notes folders and clears the saved board
	 * path, so the next start does not reopen it. The notes remain in the zip written just before.
	 * commit writes the change synchronously before the activity finishes.
	 */
	public void cerrar(){
		guardaNotas();
		String pathTmpT = Utilidades.getPathCarpetaTmpTablero();
		File tmpT = new File(pathTmpT);
		if (tmpT.exists()) {
			Utilidades.borraDirectorio(tmpT);
		}
		String pathTmpN = Utilidades.getPathCarpetaTmpNotas();
		File tmpN = new File(pathTmpN);
		if (tmpN.exists()) {
			Utilidades.borraDirectorio(tmpN);
		}
		SharedPreferences.Editor  prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		prefsEditor.putString(Utilidades.extraTablero, null);
		prefsEditor.commit();
		super.onBackPressed();
		finish();
	}

	/**
	 * Menu rows, each an icon and a text, in the order that opcionSeleccionada expects. The row
	 * count comes from the icon array.
	 */
	public class MenuListAdapter extends BaseAdapter {
		final int[] imagen = { R.drawable.preferencias_menu,
				R.drawable.abrir_menu, R.drawable.conseguir_tableros_menu,
				R.drawable.salir_menu };
		private LayoutInflater inflator;
		final String[] texto;

		public MenuListAdapter(Context contexto) {
			inflator = (LayoutInflater) contexto
					.getSystemService(LAYOUT_INFLATER_SERVICE);

			texto = new String[5];
			texto[0] = contexto.getString(R.string.preferencias);
			texto[1] = contexto.getString(R.string.abrir_tablero);
			texto[2] = contexto.getString(R.string.conseguir_tableros);
			texto[3] = contexto.getString(R.string.salir);
		}

		@Override
		public int getCount() {
			return imagen.length;
		}

		@Override
		public Object getItem(int posicion) {
			return posicion;
		}

		@Override
		public long getItemId(int posicion) {
			return posicion;
		}

		@Override
		public View getView(int posicion, View convertView, ViewGroup parent) {
			MainListHolder holder;
			View vista = convertView;
			// Rows are reused. A new row keeps its child views in a holder set as its tag, and a
			// reused row reads them back instead of looking them up again.
			if (vista == null) {
				holder = new MainListHolder();
				vista = inflator.inflate(R.layout.fila_menu, null);
				holder.imageV = vista.findViewById(R.id.icono);
				holder.textoV = vista.findViewById(R.id.texto);
				vista.setTag(holder);
			} else {
				holder = (MainListHolder) vista.getTag();
			}

			holder.imageV.setImageResource(imagen[posicion]);
			holder.textoV.setText(texto[posicion]);

			return vista;
		}

		class MainListHolder {
			private ImageView imageV;
			private TextView textoV;
		}
	}

	public static float getEscala() {
		return escala;
	}

	/**
	 * Comprueba contra el servidor el usuario y la licencia de la máquina
	 * @return código de resultado
	 */
	private int compruebaLicencia() throws ClientProtocolException, IOException {
		// Makes network calls, so it is only called from background tasks. Two requests share one
		// client: a login with the stored user name, then the plugin list for this machine's id. A
		// 402 on the second gives PAGO_NECESARIO, and any other non-200 status gives ERROR_OTRO.
		HttpClient clienteApi = Utilidades.creaClienteHttp();
		SharedPreferences prefs = getSharedPreferences(Utilidades.ARCH_PREF_LICENCIA, 0);
		String nombreUsuario = prefs.getString(getResources().getString(R.string.usuario), "");
		String loginUrl = "https://www.servidor.example/api/verbo/1/login.xml?email="
				+ URLEncoder.encode(nombreUsuario, "UTF-8");
		HttpResponse respLogin = clienteApi.execute(new HttpGet(loginUrl));
		if (respLogin.getStatusLine().getStatusCode() != 200) {
			return Utilidades.ERROR_OTRO;
		}
		// The login body is consumed so the same client can send the second request.
		EntityUtils.consume(respLogin.getEntity());
		String pluginUrl = "https://www.servidor.example/api/verbo/1/get_plugin_list.xml?machine_uid="
				+ Licencia.generaUUID(this)
				+ "&platform=android";
		StatusLine statusLine = clienteApi.execute(new HttpGet(pluginUrl)).getStatusLine();
		if (statusLine.getStatusCode() == 402) {
			return Utilidades.PAGO_NECESARIO;
		}
		if (statusLine.getStatusCode() != 200) {
			return Utilidades.ERROR_OTRO;
		}
		return Utilidades.OK;
	}

	/**
	 * Network errors become ERROR_CONEX_INTERNET and are otherwise ignored. Only a
	 * payment-required reply drops the licence and shows the login.
	 */
	private class compruebaLicBackgroundTask extends
			AsyncTask<Void, Void, Integer> {
		String urlAct =  "";

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				return compruebaLicencia();
			} catch (Exception e) {
				return Utilidades.ERROR_CONEX_INTERNET;
			}

		}

		@Override
		protected void onPostExecute(Integer resultado) {
			if (resultado == Utilidades.PAGO_NECESARIO){
				Licencia.borraArchivoLicencia(Principal.this);
				inicioLogin();
			}
		}

	}

	/**
	 * Comprueba via web en el arranque si se debe actualizar la aplicación
	 */
	private class compruebaActsBackgroundTask extends
			AsyncTask<Void, Void, Integer> {
		String urlAct =  "";
		String claveSesion = "";

		@Override
		protected Integer doInBackground(Void... params) {
			// The update check runs only after the licence check succeeds. A failed licence check
			// passes its own code through, so onPostExecute can react to payment being required.
			HttpClient clienteApi = Utilidades.creaClienteHttp();
			SharedPreferences prefs = getSharedPreferences(Utilidades.ARCH_PREF_LICENCIA, 0);
			String nombreUsuario = prefs.getString(getResources().getString(R.string.usuario), "");
			int resultadoLogin = Utilidades.OK;
			try {
				resultadoLogin = compruebaLicencia();
				if (resultadoLogin == Utilidades.OK){

					String versiongGetUrl = "https://www.servidor.example/api/verbo/1/update_version.xml?"
							+ "current="
							+ getPackageManager().getPackageInfo(
									getPackageName(), 0).versionName
							+ "&platform=android";
					HttpGet versionGet = new HttpGet(versiongGetUrl);

					HttpResponse response = clienteApi.execute(versionGet);
					StatusLine statusLine;
					String strLinea;
					statusLine = response.getStatusLine();
					if (statusLine.getStatusCode() == 200) {

						HttpEntity entity = response.getEntity();
						strLinea = EntityUtils.toString(entity);

						// The reply is read by splitting around tags. The text between <result>
						// and </result> is compared with the actualizado string; if it differs,
						// the text between <url> and </url> is the update package address. A reply
						// without these tags throws and ends as ERROR_CONEX_INTERNET.
						String[] vSubRep1 = strLinea.split("<result>");
						String[] vSubRep2 = vSubRep1[1].split("</result>");
						String result = vSubRep2[0];
						if (result.equals(getResources().getString(
								R.string.actualizado))) {
							return Utilidades.OK;
						} else {
							vSubRep1 = strLinea.split("<url>");
							vSubRep2 = vSubRep1[1].split("</url>");
							urlAct = vSubRep2[0];

							return Utilidades.ACTUALIZAR;
						}
					} else {
						if (statusLine.getStatusCode() == 402) {
							resultadoLogin = Utilidades.PAGO_NECESARIO;
						} else {
							resultadoLogin = Utilidades.ERROR_OTRO;
						}
					}
				}
			} catch (Exception e) {
				resultadoLogin = Utilidades.ERROR_CONEX_INTERNET;
			}
			return resultadoLogin;
		}

		@Override
		protected void onPostExecute(Integer resultado) {
			// An available update is offered in a dialog. A payment-required reply drops the
			// licence and shows the login.
			if (resultado == Utilidades.ACTUALIZAR){
				actualizaApp(urlAct);
			} else if (resultado == Utilidades.PAGO_NECESARIO){
				Licencia.borraArchivoLicencia(Principal.this);
				inicioLogin();
			}
		}
	}

	/**
	 * Comprueba via web en el arranque si se deben actualizar tableros
	 */
	private class compruebaActsTablerosBackgroundTask extends
			AsyncTask<Void, Void, String> {
		String urlAct = "";
		String claveSesion = "";
		String versionStr = "";

		@Override
		protected String doInBackground(Void... params) {
			HttpClient clienteApi = Utilidades.creaClienteHttp();
			String loginUrl = "";
			HttpGet login;
			SharedPreferences prefs = getSharedPreferences(Utilidades.ARCH_PREF_LICENCIA, 0);
			String nombreUsuario = prefs.getString(getResources().getString(R.string.usuario), "");
			HttpResponse respLogin;
			try {
				loginUrl = "https://www.servidor.example/api/verbo/1/login.xml?email="
						+ URLEncoder.encode(nombreUsuario, "UTF-8");
				login = new HttpGet(loginUrl);
				respLogin = clienteApi.execute(login);
				StatusLine statusLine = respLogin.getStatusLine();
				if (statusLine.getStatusCode() == 200) {
					EntityUtils.consume(respLogin.getEntity());
					String pluginUrl = "https://www.servidor.example/api/verbo/1/get_plugin_list.xml?machine_uid="
							+ Licencia.generaUUID(Principal.this)
							+ "&platform=android";

					HttpGet plugin = new HttpGet(pluginUrl);
					HttpResponse respPlug = clienteApi.execute(plugin);
					if (respPlug.getStatusLine().getStatusCode() == 200) {
						String strRepPlg = EntityUtils.toString(respPlug
								.getEntity());
						String[] vSubRep1;
						String[] vSubRep2;

						// Example: <version_major>2</version_major> and
						// <version_minor>5</version_minor> give "2.5". It is compared as a float
						// with the stored boards version, "0.0" when none is stored. Only a newer
						// version returns a value: the package file name, the text after the last
						// "/" of its url.
						vSubRep1 = strRepPlg.split("<version_major>");
						vSubRep2 = vSubRep1[1].split("</version_major>");
						String major = vSubRep2[0];
						vSubRep1 = strRepPlg.split("<version_minor>");
						vSubRep2 = vSubRep1[1].split("</version_minor>");
						String minor = vSubRep2[0];
						versionStr = major + "." + minor;
						Float fVersion = Float.valueOf(major + "." + minor);
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Principal.this);
						String act = settings.getString(Utilidades.versionTableros, "0.0");
						Float fVersionAct = Float.valueOf(act);
						if(fVersion > fVersionAct){
							vSubRep1 = strRepPlg.split("<url>");
							vSubRep2 = vSubRep1[1].split("</url>");
							urlAct = vSubRep2[0];

							return urlAct.substring(urlAct.lastIndexOf("/") + 1);
						}
					}
				}
			} catch (Exception e) {
			}

			return "";


		}

		@Override
		protected void onPostExecute(String resultado) {
			// An empty result means no newer boards were found or the check failed, and nothing is
			// offered.
			if (!resultado.equals("")) {
				actualizaTableros(resultado, urlAct, versionStr);
			}
		}
	}

	/**
	 * Asks before downloading. The download task opens its own progress dialog when it is created.
	 */
	private void actualizaApp(final String urlAct) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.actualizar)
				.setIcon(R.drawable.ic_launcher)
				.setMessage(
						getResources().getString(
								R.string.actualizacion_disponible))
				.setPositiveButton(R.string.actualizar,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									new ActualizaAppAsyncTask().execute(urlAct);
								} catch (Exception e) {
									if (dialogoConex != null) {
										dialogoConex.cancel();
									}
								} finally{
									if(dialogoConex != null)
										dialogoConex.cancel();
								}
							}
						})
				.setNegativeButton(R.string.cancelar,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog dialogo = builder.create();
		dialogo.show();
	}

	/**
	 * Comprueba que el paquete descargado es de esta aplicación y está
	 * firmado con los mismos certificados que la versión instalada
	 */
	@SuppressWarnings("deprecation")
	private boolean mismaFirma(File apk) {
		// The downloaded archive must declare this app's package name and carry signatures equal,
		// one by one and in order, to those of the installed app. An unreadable archive, missing
		// signatures or a failed lookup of the installed package gives false.
		PackageManager pm = getPackageManager();
		PackageInfo descargado = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (descargado == null || descargado.signatures == null
				|| descargado.signatures.length == 0
				|| !getPackageName().equals(descargado.packageName)) {
			return false;
		}
		try {
			PackageInfo instalado = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return instalado.signatures != null
					&& Arrays.equals(instalado.signatures, descargado.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private class ActualizaAppAsyncTask extends
			AsyncTask<String, Void, Integer> {
		/**
		 * The constructor runs where the task is created, so the progress dialog shows before the
		 * download starts.
		 */
		public ActualizaAppAsyncTask() {
			dialogoConex.show();
			dialogoConex.setCancelable(false);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				URL url = new URL(params[0]);
				HttpURLConnection conexion = (HttpURLConnection) url
						.openConnection();
				conexion.setRequestMethod("GET");
				conexion.setDoOutput(true);
				conexion.connect();

				// The package is saved under a dot-prefixed name in the Download folder, replacing
				// any earlier copy.
				File nvAPK = new File(pathDirAct);
				nvAPK.mkdirs();
				File file = new File(nvAPK, nomAct);
				if(file.exists()){
					file.delete();
				}

				FileOutputStream fos = new FileOutputStream(file);

				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(params[0]);
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entidad = response.getEntity();
				entidad.writeTo(fos);
				fos.close();

				// A package that fails the signature check is deleted and never handed to the
				// installer.
				if (!mismaFirma(file)) {
					file.delete();
					return -1;
				}

				Intent intent;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Uri fileUri=FileProvider.getUriForFile(Principal.this, getPackageName()+".provider", file);
					intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, fileUri);
					intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
					intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
				} else {
					Uri uri= Uri.fromFile(file);
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// After the installer is launched, the task waits 5 seconds and then checks every 500
			// ms whether the window is visible again. It gives up after 480 checks, about 240
			// seconds.
			try {
				Thread.sleep(5*1000);
			}catch(InterruptedException e){

			}
			// Se espera hasta que la ventana vuelva a ser visible
			int count = 0;
			while (count < 20*24){
				System.gc();
				if (getWindow().getDecorView().getWindowVisibility() == View.VISIBLE) {
					System.gc();
					count = 500;
				}
				try {
					Thread.sleep(500);
					System.gc();
				}catch(InterruptedException e){

				}
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer resultado) {
			if (dialogoConex != null) {
				dialogoConex.cancel();
			}

			final int FLAG_ERROR = -1;
			if (resultado != FLAG_ERROR) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.error_actualizacion),
						Toast.LENGTH_LONG).show();
			}
			// The downloaded package is deleted once the task ends.
			File file = new File(pathDirAct, nomAct);
			if(file.exists()){
				file.delete();
			}
		}

	}

	/**
	 * Actualiza los tableros indicados obteniéndolos desde el directorio web
	 * especificado
	 * 
	 */
	public void actualizaTableros(final String nombre, final String ubicacion,
			final String version) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.actualizar)
				.setIcon(R.drawable.ic_launcher)
				.setMessage(
						getResources().getString(
								R.string.actualizacion_tableros_disponible))
				.setPositiveButton(R.string.actualizar,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									new ActualizaTabAsyncTask().execute(new String[] {ubicacion, nombre, version});
								} catch (Exception e) {
									if (dialogoConex != null) {
										dialogoConex.cancel();
									}
								} finally{
									if(dialogoConex != null)
										dialogoConex.cancel();
								}
							}
						})
				.setNegativeButton(R.string.cancelar,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog dialogo = builder.create();
		dialogo.show();
	}

	private class ActualizaTabAsyncTask extends AsyncTask<String, Void, Integer>  {
		private String nombreTab;
		private String versionStr;

		public ActualizaTabAsyncTask() {
			dialogoConex.show();
			dialogoConex.setCancelable(false);
		}

		@Override
		protected Integer doInBackground(String... params) {
			boolean descargado = false;

			try {
				URL url = new URL(params[0]);
				HttpURLConnection conexion = (HttpURLConnection) url
				.openConnection();
				conexion.setRequestMethod("GET");
				conexion.setDoOutput(true);
				conexion.connect();

				File nvTab = new File(pathDirTab);
				nvTab.mkdirs();

				nombreTab = params[1];
				versionStr = params[2];

				File file = new File(nvTab, nombreTab);
				if(file.exists()){
					file.delete();
				}

				FileOutputStream fos = new FileOutputStream(file);

				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(params[0]);
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entidad = response.getEntity();
				entidad.writeTo(fos);

				String nombreEx = file.getName();
				int pos = nombreEx.lastIndexOf(".");
				nombreEx = nombreEx.substring(0, pos == -1 ? nombreEx.length() : pos);
				descargado = Utilidades.unpackZip(file.getAbsolutePath(), pathDirTab + nombreEx + "/", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			final int FLAG_ERROR = -1;
			File file = new File(pathDirTab, params[1]);
			if(file.exists()){
				file.delete();
			}
			return descargado ? 0 : FLAG_ERROR;
		}

		@Override
		protected void onPostExecute(Integer resultado) {
			if (dialogoConex != null) {
				dialogoConex.cancel();
			}
			final int FLAG_ERROR = -1;
			if (resultado == FLAG_ERROR) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.error_actualizacion_tableros),
								Toast.LENGTH_LONG).show();
			} else {
				// The new boards version is stored only after success, so a failed update is
				// offered again at the next check.
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Principal.this);
				final Editor editor = settings.edit();
				editor.remove(Utilidades.versionTableros);
				editor.putString(Utilidades.versionTableros, versionStr);
				editor.commit();
			}
		}

	}

	/**
	 * Weighted sum of the channels, scaled by 0.7/0.96. Example: white (255, 255, 255) has weights
	 * adding up to 1, giving 255 × 0.7 / 0.96 = 185.94, which becomes 185. Black gives 0.
	 */
	public static int compLuminanciaSombra(int colorFondo){
		return (int) ((0.2126f*(Color.red(colorFondo)) +
				0.7152f*(Color.green(colorFondo)) +
				0.0722f*(Color.blue(colorFondo)))*0.7/0.96);
	}

	public static int getCompLuminanciaSombra(){
		// Computed from the current page's background the first time it is asked for after a page
		// load, then taken from the cache.
		if(luminanciaSombra == null) luminanciaSombra = compLuminanciaSombra(getPagina().getEstilo().getColorFondo());
		return luminanciaSombra;
	}

	public static void cargaDiccionario(Locale idioma) {
		diccionario.cargaDiccionario(idioma);

	}

	public static Diccionario getDiccionario() {
		return diccionario;
	}

	public static VerboActivableView getUltimaCelda() {
		return ultimaCelda;
	}

	public static void setUltimaCelda(VerboActivableView ultima) {
		Principal.ultimaCelda = ultima;
	}

	public static float getTiempoUltimaPulsacion() {
		return tiempoUltimaPuls;
	}

	public static void setTiempoUltimaPulsacion(float tiempoUltima) {
		Principal.tiempoUltimaPuls = tiempoUltima;
	}

	public static void setGrosorBarrido(int p) {
		barrido.setGrosorBarrido(p);
	}

	public static void setColorBarrido(int p) {
		barrido.setColorBarrido(p);
	}

	public static void setGrosorActivacion(int p) {
		barrido.setGrosorActivacion(p);
	}

	public static void setColorActivacion(int p) {
		barrido.setColorActivacion(p);
	}

	public static Grid getGrid() {
		return miGrid;
	}

	public static Barra getBarra() {
		return miBarra;
	}

	public static Barrido getBarrido() {
		return barrido;
	}

	public static List<EngineInfo> getMotoresTTS() {
		return misPreferencias.getMotoresTTS();
	}

	@SuppressLint("NewApi")
	public static Set<Locale> getIdiomasTTS() {
		// Returns null below Lollipop or when the message player has no speech engine.
		TextToSpeech tts = repMensajes.getTTS();
		if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return tts.getAvailableLanguages();
		} else {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public static Locale getIdiomaTTS() {
		return repMensajes.getTTS().getLanguage();
	}

	/**
	 * The engine choice is saved and applied to both the message and the scanning speech engines.
	 */
	public static void actualizaMotorTTS(String nombreMotor) {
		misPreferencias.setMotorTTS(nombreMotor);
		repMensajes.actualizaMotorTTS(nombreMotor);
		repBarrido.actualizaMotorTTS(nombreMotor);
	}

	public static void setMotorTTSDefecto() {
		String defecto = misPreferencias.getMotorTTSDefecto();
		repMensajes.actualizaMotorTTS(defecto);
		repBarrido.actualizaMotorTTS(defecto);
	}

	public static boolean setIdiomaTTS(String idioma) {
		TextToSpeech tts = repMensajes.getTTS();
		TextToSpeech ttsBarrido = repBarrido.getTTS();
		// Both engines get the language, but the result reflects only the message engine.
		boolean fueCambiado = misPreferencias.setIdiomaTTS(tts, idioma);
		misPreferencias.setIdiomaTTS(ttsBarrido, idioma);
		return fueCambiado;
	}

	@SuppressLint("NewApi")
	public static Set<Voice> getVocesTTS() {
		TextToSpeech tts = repMensajes.getTTS();
		if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return tts.getVoices();
		} else {
			return null;
		}
	}

	/**
	 * Both engines get the voice, but the result reflects only the message engine.
	 */
	public static boolean setVozTTS(Voice voz) {
		TextToSpeech tts = repMensajes.getTTS();
		TextToSpeech ttsBarrido = repBarrido.getTTS();
		boolean fueCambiado = misPreferencias.setVozTTS(tts, voz);
		misPreferencias.setVozTTS(ttsBarrido, voz);
		return fueCambiado;
	}

	public static void setVelocidadVoz(float velocidad) {
		TextToSpeech tts = repMensajes.getTTS();
		TextToSpeech ttsBarrido = repBarrido.getTTS();
		misPreferencias.setVelocidadVoz(tts, velocidad);
		misPreferencias.setVelocidadVoz(ttsBarrido, velocidad);
	}

	public static void setTonoVoz(float tono) {
		TextToSpeech tts = repMensajes.getTTS();
		TextToSpeech ttsBarrido = repBarrido.getTTS();
		misPreferencias.setTonoVoz(tts, tono);
		misPreferencias.setTonoVoz(ttsBarrido, tono);
	}

	/**
	 * Lower-cases the name with the device locale, then capitalises each word split on single
	 * whitespace characters. Example: "TIMES new roman" becomes "Times New Roman". Null or empty
	 * names are returned unchanged.
	 */
	private String formateaFuente(String nombre) {
		Locale locale = getResources().getConfiguration().locale;
		String retorno = nombre;
		if (retorno != null && retorno.length() > 0) {
			String cadenaMin = retorno.toLowerCase(locale);
			StringBuilder cadenaRet = new StringBuilder(cadenaMin.length());
			String[] palabras = cadenaMin.split("\\s");
			for (int i = 0; i < palabras.length; i++) {
				if (i > 0) {
					cadenaRet.append(" ");
				}
				cadenaRet.append(Character.toUpperCase(palabras[i].charAt(0)));
				cadenaRet.append(palabras[i].substring(1));

			}
			retorno = cadenaRet.toString();
		}
		return retorno;
	}

	private static void comienzaBarrido() {
		// Scanning always restarts from a reset state; it starts running on its own only for
		// automatic sequential scanning.
		barrido.reseteaBarrido();
		if (misPreferencias.getModoAcceso() == ModoAcc.BAR
				&& misPreferencias.getModoBarrido() == Preferencias.ModoBar.SECUENCIAL
				&& misPreferencias.getEmpezarBarridoAutom()) {
			barrido.activaBarridoSecuencial();
		}
	}

	private static void paraBarrido() {
		barrido.reseteaBarrido();
		repBarrido.resetea();
	}

	/**
	 * Inicializa la mirada con el dispositivo QuickLink
	 */
	private void inicializaMirada(Context ctx, int w, int h) {
		cameraInit(ctx, w, h);
	}

	/**
	 * Comienza la mirada
	 */
	public static void comienzaMirada() {
		// Gaze starts only when it is enabled in the preferences and the device thread in
		// cameraInit has found and started a device.
		if(misPreferencias.getHabAccesoMirada() && (QLFragment.qlDevice != null) && QLFragment.isStarted) {

			mirada.comienzaMirada();
		}
	}

	/**
	 * Para la mirada
	 */
	public static void paraMirada() {
		mirada.paraMirada();
	}

	public static boolean getPausaMirada (){
		return pausaMirada;
	}

	public static void setPausaMirada (boolean pausaM){
		pausaMirada = pausaM;
	}

	/**
	 * Devuelve la imagen de la barra
	 */
	public static Bitmap getImagenBarra(){
		return miBarra.getImagenBarra();
	}

	@SuppressLint("DefaultLocale")
	public static void guardaImagen() {
		desRealza();
		int totalWidth = global.getWidth();
		int totalHeight = global.getHeight();

		Bitmap bitmap = Bitmap.createBitmap(
				totalWidth,
				totalHeight, Bitmap.Config.ARGB_8888);
		Canvas bigcanvas = new Canvas(bitmap);
		global.draw(bigcanvas);

		String path = Utilidades.getPathCarpetaCapturas();
		File carpetaCaptura = new File(path);
		carpetaCaptura.mkdirs();

		Date date = new Date();
		@SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy'_'MM'_'dd'_'HH'_'mm",
				new Locale("es_ES"));


		String extension = ".pdf";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			extension = ".png";
		}

		String fileName = format.format(date) + extension;
		File imgFile = new File(carpetaCaptura,fileName);

		// The name is a timestamp to the minute. If a file with that name exists, "(1)", "(2)" and
		// so on are inserted before the extension until a free name is found.
		int extra = 1;
		while(imgFile.exists()) {
			fileName = format.format(date) +"(" +extra+")"+ extension;
			imgFile = new File(carpetaCaptura,fileName);
			extra++;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			createPdf(bitmap, imgFile);
		} else {
			createPng(bitmap,imgFile);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			createPdf(bitmap, imgFile);
		}
	}

	/**
	 * PNG is lossless, so the quality argument of 100 has no effect.
	 */
	private static void createPng(Bitmap bitmap, File imgFile){
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(imgFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (FileNotFoundException e) {
		}
		try {
			out.close();
		} catch (Exception e) {
		}
	}

	@SuppressLint("NewApi")
	private static void createPdf(Bitmap bm, File imgFile) {
		PdfDocument myPdfDocument = new PdfDocument();
		PdfDocument.PageInfo myPageInfo = new PdfDocument.PageInfo.Builder(
				bm.getWidth(), bm.getHeight(), 1).create();
		PdfDocument.Page myPage1 = myPdfDocument.startPage(myPageInfo);
		Canvas canvas = myPage1.getCanvas();
		canvas.drawBitmap(bm, 0, 0, null);
		myPdfDocument.finishPage(myPage1);
		try {
			myPdfDocument.writeTo(new FileOutputStream(imgFile));
		} catch (IOException e) {
			e.printStackTrace();
		}
		myPdfDocument.close();
	}

	/**
	 * Returns Utilidades.NO_NAME while no board is open.
	 */
	public static String getPathTableroAbierto() {
		return pathTableroAbierto != null ? pathTableroAbierto : Utilidades.NO_NAME;
	}

	public static String getNombreTableroAbierto() {
		return pathTableroAbierto != null ? new File(pathTableroAbierto).getName() : Utilidades.NO_NAME;
	}

	/**
	 * Reads a board off the UI thread. The zip unpacking reports progress, which drives a
	 * horizontal progress dialog.
	 */
	public class CargaTableroBackgroundTask extends
			AsyncTask<Void, Integer, Integer> {

		String pathTablero;
		ProgressDialog progressBar;

		public CargaTableroBackgroundTask(String archivoTablero) {
			pathTablero = archivoTablero;
		}

		@Override
		protected void onPreExecute() {
			try {
				// terminadaBarra is released so a cargaPagina call during the load does not wait,
				// and cargando stops onResume from starting scanning.
				terminadaBarra = true;
				cargando = true;
				repMusica.resetea();
				// The progress dialog is built only when the path has both a "/" and a "." after
				// the start; the name shown is the part between the last of each, so "/x/casa.brd"
				// shows "casa".
				int ultimaBarra = pathTablero.lastIndexOf("/");
				int ultimoPunto = pathTablero.lastIndexOf(".");
				if (ultimaBarra >= 0 && ultimoPunto >= 0) {
					String nombre = pathTablero.substring(ultimaBarra + 1,
							ultimoPunto);
					progressBar = new ProgressDialog(Principal.this);
					progressBar.setCancelable(false);

					progressBar.setMessage(getResources().getString(
							R.string.cargando)
							+ " " + nombre + "...");

					progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressBar.setProgressNumberFormat(null);
					progressBar.setProgress(0);
					progressBar.setMax(100);
					progressBar.show();
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return leeArchivo(pathTablero, new OnUnpackCodZipProgressListener() {
				@Override
				public void onUnpakCodZipProgress(int progreso) {
					publishProgress(progreso);
				}
			});
		}

		@Override
		protected void onPostExecute(Integer resultado) {
			// On success the menu is closed and the path is saved in preferences and in
			// pathTableroAbierto. Whatever the result, reinicia then runs, showing the board's
			// page or the menu when the board is empty.
			if (resultado == ERROR_FICHERO_VERSION) {
				Toast.makeText(
						Principal.this,
						getResources().getString(
								R.string.version_archivo_no_soportada),
						Toast.LENGTH_SHORT).show();
			} else if (resultado == ERROR_FICHERO_LECTURA || resultado == ERROR_FICHERO_NO_EXISTE) {
				Toast.makeText(
						Principal.this,
						getResources().getString(
								R.string.imposible_abrir_archivo),
						Toast.LENGTH_SHORT).show();
			}
			else {
				if (dialogo!=null&&dialogo.isShowing()) {
					dialogo.cancel();
				}
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Principal.this).edit();
				editor.putString(Utilidades.extraTablero, pathTablero);
				editor.commit();
				pathTableroAbierto = pathTablero;
			}

			if(progressBar != null) progressBar.cancel();
			cargando = false;

			reinicia(Principal.this);

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
		}

	}

	/**
	 * Runs on the load task's worker thread. It returns ERROR_FICHERO_NO_EXISTE for a missing
	 * file, ERROR_FICHERO_VERSION or ERROR_FICHERO_LECTURA after trying to reopen the previous
	 * board, and -1 on success, which none of the error checks match.
	 */
	private int leeArchivo(String pathArchivo, OnUnpackCodZipProgressListener listener) {
		if(tablero == null) tablero = new Tablero();

		File archivo = new File(pathArchivo);
		if (!archivo.exists()){
			return ERROR_FICHERO_NO_EXISTE;
		}

		// Creamos la carpeta temporal para la lectura del tablero
		String pathDir = Utilidades.getPathCarpetaTmpTablero();
		File nvDir = new File(pathDir);
		// Files of the previous board are removed before the new archive is unpacked into the same
		// folder.
		if (nvDir.exists()) {
			Utilidades.borraDirectorio(nvDir);
		}
		nvDir.mkdirs();
		// las notas del usuario (con sus imágenes) vuelven a la carpeta temporal que se acaba de vaciar
		if (new File(Utilidades.getPathArchivoNotasSis()).exists()) Utilidades.unpackZip(Utilidades.getPathArchivoNotasSis(), Utilidades.getPathCarpetaTmpNotas(), null);
		int version;
		try {
			Utilidades.unpackCodZip(archivo, pathDir, listener);

			// Obtenemos los datos generales del archivo
			String nombreFic = pathDir + Utilidades.getNombreConfigTablero();
			ArchivoIni ini = new ArchivoIni(nombreFic);

			// The version is read from the section and key named by string resources; it is 0 when
			// missing.
			version = ini.getInt(getResources().getString(R.string.archivo),
					getResources().getString(R.string.version), 0);
			String pathDirOrig = archivo.getParent();

			int status = leeArchivoVersion(ini, pathDirOrig , version);
			if (status == -1) {
				return reabreTableroAbierto(pathArchivo, ERROR_FICHERO_VERSION);
			}
		} catch (Exception e){
			return reabreTableroAbierto(pathArchivo, ERROR_FICHERO_LECTURA);
		}

		Utilidades.borraArchivos(nvDir);
		return -1;
	}

	// El archivo no se ha podido leer: se vuelve a leer el tablero que estaba abierto (la carpeta temporal
	// ya se ha vaciado), o se queda sin tablero si no había otro
	private int reabreTableroAbierto(String pathArchivo, int error) {
		tablero.borraTodo();
		// The path check keeps a board that fails from being read again in a loop when it was also
		// the open one.
		if (pathTableroAbierto != null && !pathTableroAbierto.equals(pathArchivo)) leeArchivo(pathTableroAbierto, null);
		return error;
	}

	/**
	 * Accepts only versions 0 and 1; any other returns -1 and leaves the board as it was. It
	 * empties the board, then reads the cell styles, a default page style, the pages, their cells
	 * and each cell's commands, and finally restarts the jump history at the start page.
	 */
	private int leeArchivoVersion(ArchivoIni ini, String pathDirOrig , int version) {

		if (version == 1 || version == 0) {
		} else {
			return -1;
		}

		if (tablero.getNumPaginas() >= 0) {
			tablero.borraTodo();
		}

		Resources res = getResources();
		int anchoReferencia = ini.getInt("Board", "ref_width", 1000);
		// Example: a display 1500 px wide and the default reference width of 1000 give a scale of
		// 1.5, so a text_font_size of 14 becomes 21.
		escala = (float) anchoDisp / anchoReferencia; // Escala con que
														// guardar los
														// tamaños de los
														// componentes

		TypedValue valueEscTxt = new TypedValue();
		res.getValue(R.dimen.escala_texto, valueEscTxt, true);
		float escalaTexto = valueEscTxt.getFloat();
		// Padding and text margins also scale with the escala_texto resource factor; with a factor
		// of 1 this equals escala.
		float escalaPadding = (float) anchoDisp / anchoReferencia * escalaTexto;

		TypedValue valueEscBar = new TypedValue();
		res.getValue(R.dimen.escala_barra, valueEscBar, true);
		float escalaBarra = valueEscBar.getFloat();
		// Bar fonts use 0.8 times the escala_barra resource factor on top of escala, and the bar
		// height uses the factor itself.
		float escalaFuenteBarra = 0.8f * escalaBarra;

		float escalaGrueso = 1f * escala;

		int numPaginas = ini.getInt("Board", "n_pages", 1);
		int numEstCelda = ini.getInt("Board", "n_cell_styles", 1);

		// Named cell styles go into the board, where cells find them by name.
		for (int i = 0; i < numEstCelda; i++) {
			String seccion = "CellStyle" + (i + 1);
			String nombre = ini.getString(seccion, "name", "Default");
			String comando = ini.getString(seccion, "command_type", "CmdSay");
			boolean bloqueados = ini.getBoolean(seccion, "locked", false);
			int colorFondo = ini
					.getColor(
							seccion,
							"bg_color",
							res.getColor(R.color.colorFondoEstDef));

			String forma = ini.getString(seccion, "shape", "rect");

			int colorBorde = ini
					.getColor(
							seccion,
							"outline_color",
							res.getColor(R.color.colorBordeEstDef));

			int grosorBorde = (int) (ini.getInt(seccion, "outline_thickness",
					15)
					* escalaGrueso);
			float redondeo = ini.getFloat(seccion, "roundness", 0f);

			String fuenteTipo = formateaFuente(ini.getString(seccion,
					"text_font_family", "Default"));
			String fuenteEstilo = formateaFuente(ini.getString(seccion,
					"text_font_style", "Default"));
			int fuenteTam = (int) (ini.getInt(seccion, "text_font_size", 14) * escala);

			int colorTexto = ini.getColor(seccion, "text_color",
					res.getColor(R.color.colorTextoEstDef));

			String posicionTexto = ini.getString(seccion, "text_pos",
					"bottom_center");

			CasoTexto caso = parseaCaso(ini.getString(seccion, "text_case",
					"keep"));

			int colorFondoTexto = ini.getColor(seccion, "text_bg_color",
					res.getColor(R.color.colorFondoTextoEstDef));

			int tamPadding = (int) (ini.getInt(seccion, "text_bg_padding", 5) * escalaPadding);

			String ajuste = ini.getString(seccion, "picture_adjust",
					"margin_wide");

			int tamMargenes = (int) (ini.getInt(seccion, "picture_margin", 10) * escala);

			int tamTexto = (int) (ini.getInt(seccion, "text_margin", 10) * escalaPadding);

			EstiloCelda est = new EstiloCelda(nombre, comando, bloqueados,
					colorFondo, forma, colorBorde, grosorBorde, redondeo,
					fuenteTipo, fuenteEstilo, fuenteTam, colorTexto,
					posicionTexto, caso, colorFondoTexto, tamPadding, ajuste,
					tamMargenes, tamTexto);
			tablero.addEstilo(est);
		}

		// Tamaño global de la página
		int colorFondo = ini.getColor("PageStyle", "bg_color",
				res.getColor(R.color.colorFondoDef));

		int tamBorde = (int) (ini.getInt("PageStyle", "border", 10) * escalaGrueso);
		int espHoriz = (int) (ini.getInt("PageStyle", "row_spacing", 10) * escala);
		int espVert = (int) (ini.getInt("PageStyle", "col_spacing", 10) * escala);
		boolean estirarImg = ini.getBoolean("PageStyle", "bg_picture_fills",
				false);
		boolean ajustarAImg = ini.getBoolean("PageStyle", "adjust_to_bg_fills",
				true);
		boolean mantenerProp = ini.getBoolean("PageStyle",
				"keep_aspect_ratio", true);
		String proporcion = ini.getString("PageStyle", "aspect_ratio",
				"16_9");
		float propCustom = 0;
		try {
			propCustom = Float.parseFloat(ini.getString("PageStyle",
					"custom_aspect_ratio", "1.00000"));
		} catch (Exception e) {

		}

		String fuenteTipoBar = formateaFuente(ini.getString("PageStyle",
				"bar_font_family", "Default"));

		String fuenteEstiloBar = formateaFuente(ini.getString("PageStyle",
				"bar_font_style", "Regular"));

		int fuenteTamBar = (int) (ini.getInt("PageStyle", "bar_font_size", 14)
				* escala * escalaFuenteBarra);

		int colorTxtBar = ini.getColor("PageStyle", "bar_text_color",
				res.getColor(R.color.colorTextoBarDef));

		int altoBar = (int) (ini.getInt("PageStyle", "bar_height", 120) * escala * escalaBarra);
		boolean sombras = ini.getBoolean("PageStyle","shadows", true);
		float radioSombra = ini.getFloat("PageStyle", "shadow_radius", 0f) * escala;

		EstiloPagina estPagDef = new EstiloPagina(colorFondo, tamBorde,
				espHoriz, espVert, estirarImg, ajustarAImg, mantenerProp,
				proporcion, propCustom, fuenteTipoBar, fuenteEstiloBar,
				fuenteTamBar, colorTxtBar, altoBar, sombras, radioSombra);

		//Ruta para los recursos de de la propia página
		String pathRecursos = Utilidades.getPathCarpetaTmpTablero() + Utilidades.getCarpetaRecursos();

		// Each page comes from a PageN section. Its cells come from PageNCellM sections, with
		// optional PageNCellMStyle and PageNCellMCommandJ sections.
		for (int i = 0; i < numPaginas; i++) {
			String seccion = "Page" + (i + 1);
			int indice = ini.getInt(seccion, "index", 0);
			int pestana = ini.getInt(seccion, "tab", 1);
			// The first page always sets the start index. A later page replaces it only when its
			// tab value is 0 or less. Example: tabs 1, 1, 0 make the third page's index the start.
			if (pestana <= (i==0? pestana:0)){
				indSaltoInicial = indice;
			}
			String nombre = ini.getString(seccion, "name", "Default");
			int nFilas = ini.getInt(seccion, "n_rows", 1);
			int nCol = ini.getInt(seccion, "n_cols", 1);
			int nCel = ini.getInt(seccion, "n_cells", 1);
			String imgFondo = ini.getString(seccion, "bg_picture", null);
			String imgFondoInet = ini.getString(seccion, "bg_picture_id", "");

			//La imagen de fondo de la página
			imgFondo = imgFondo != null ? pathRecursos + imgFondo
					: "";

			// Se lee el estilo de página
			String seccionStyle = seccion + "Style";
			// A page with its own PageNStyle section gets a new style read from that section,
			// using the same defaults as the shared one. Otherwise it reuses the shared PageStyle
			// instance.
			EstiloPagina estPag;

			// Ahora comprobamos si existen el resto de atributos
			if (ini.isSeccion(seccionStyle)) {
				// ----------Obtenemos los detalles de Estilo----------//

				colorFondo = ini.getColor(seccionStyle, "bg_color",
						res.getColor(R.color.colorFondoDef));

				tamBorde = (int) (ini.getInt(seccionStyle, "border", 10) * escalaGrueso);

				espHoriz = (int) (ini.getInt(seccionStyle, "row_spacing", 10) * escala);

				espVert = (int) (ini.getInt(seccionStyle, "col_spacing", 10) * escala);

				estirarImg = ini.getBoolean(seccionStyle,
						"bg_picutre_fills", false);

				ajustarAImg = ini.getBoolean(seccionStyle,
						"adjust_to_bg_picture_fills", true);

				mantenerProp = ini.getBoolean(seccionStyle,
						"keep_aspcet_ration", true);

				proporcion = ini.getString(seccionStyle, "aspect_ratio",
						"16_9");
				propCustom = 1;
				try {
					propCustom = Float.parseFloat(ini.getString(seccionStyle,
							"custom_aspect_ratio", "1.00000"));
				} catch (Exception e) {

				}

				fuenteTipoBar = formateaFuente(ini.getString(seccionStyle,
						"bar_font_family", "Default"));

				fuenteEstiloBar = formateaFuente(ini.getString(seccionStyle,
						"bar_font_style", "Regular"));

				fuenteTamBar = (int) (ini.getInt(seccionStyle, "bar_font_size",
						14) * escala * escalaFuenteBarra);

				colorTxtBar = ini.getColor(seccionStyle, "bar_text_color",
						res.getColor(R.color.colorTextoBarDef));

				altoBar = (int) (ini.getInt(seccionStyle, "bar_height", 120) * escala * escalaBarra);

				sombras = ini.getBoolean(seccionStyle, "shadows", true);
				radioSombra = ini.getFloat(seccionStyle, "shadows_radius", 0f) * escala;

				estPag = new EstiloPagina(colorFondo, tamBorde, espHoriz,
						espVert, estirarImg, ajustarAImg, mantenerProp,
						proporcion, propCustom, fuenteTipoBar,
						fuenteEstiloBar, fuenteTamBar, colorTxtBar,
						altoBar, sombras, radioSombra);
			} else {
				estPag = estPagDef;
			}
			Pagina pg = new Pagina(indice, nombre, nFilas, nCol, nCel, estPag,
				imgFondo, imgFondoInet);

			for (int k = 0; k < nCel; k++) {
				seccion = "Page" + (i + 1) + "Cell" + (k + 1);
				int row = ini.getInt(seccion, "row", 0);
				int col = ini.getInt(seccion, "col", 0);
				int rSpan = ini.getInt(seccion, "row_span", 1);
				int cSpan = ini.getInt(seccion, "col_span", 1);
				String nombreEst = ini.getString(seccion, "style", "Default");

				boolean desactivada = ini.getBoolean(seccion, "disabled", false);

				String contenidoTexto = ini.getString(seccion, "text_content",
						"TextContentStatic");

				CntTxt textoElegido = null;
				String texto = "";

				// The text content type picks how the cell text is produced. Only the static type
				// reads the text and grammar keys, which choose between noun, verb and plain text.
				if (contenidoTexto.equals("TextContentDateTime")) {
					boolean fecha = ini.getBoolean(seccion, "show_date", false);
					boolean hora = ini.getBoolean(seccion, "show_time", true);
					textoElegido = new CntTxtFechaHora(fecha, hora);
				} else if (contenidoTexto.equals("TextContentTextPredict")) {
					textoElegido = new CntTxtPredictivo();
				} else if (contenidoTexto.equals("TextContentNotes")) {
					textoElegido = new CntTxtNota();
				} else if (contenidoTexto.equals("TextContentAnswers")) {
					textoElegido = new CntTxtRespuesta();
				} else {
					texto = ini.getString(seccion, "text", "");

					CatGram cat = CatGram.getClaveString(ini.getString(seccion,
							"grammar_category", "ignore"));
					PersGram pers = PersGram.getClaveString(ini.getString(
							seccion, "noun_person", "first"));
					NumGram num = NumGram.getClaveString(ini.getString(seccion,
							"noun_number", "singular"));

					if (cat == CatGram.NOMBRE) {
						textoElegido = new CntTxtNombre(pers, num);
					} else if (cat == CatGram.VERBO) {
						IdiomaCelda idioma = IdiomaCelda.getClaveString(ini
								.getString(seccion, "lang", "es"));
						textoElegido = new CntTxtVerbo(texto, idioma);
					} else {
						textoElegido = new CntTxtEstatico();
					}
				}

				String imagen = ini.getString(seccion, "picture", null);
				String imgInet = ini.getString(seccion, "picture_id", "");

				imagen = imagen != null ? pathRecursos + imagen : "";

				// A style name not defined among the board's cell styles falls back to the cell's
				// own style section. That style is used only by this cell and is not added to the
				// board.
				EstiloCelda est = tablero.getEstilo(nombreEst);

				if (est == null) {

					// ----------Obtenemos los detalles de Estilo----------//
					seccionStyle = seccion + "Style";

					nombre = ini.getString(seccionStyle, "name", "Default");

					String comando = ini.getString(seccionStyle, "command_type",
							"CmdSay");

					boolean bloqueados = ini.getBoolean(seccionStyle, "locked", false);

					colorFondo = ini
							.getColor(
									seccionStyle,
									"bg_color",
									res.getColor(R.color.colorFondoEstDef));

					String forma = ini.getString(seccionStyle, "shape", "rect");

					int colorBorde = ini
							.getColor(
									seccionStyle,
									"outline_color",
									res.getColor(R.color.colorBordeEstDef));

					int grosorBorde = (int) (ini.getInt(seccionStyle,
							"outline_thickness", 15) * escalaGrueso);

					float redondeo = ini.getFloat(seccionStyle, "roundness", 0f);

					String fuenteTipo = formateaFuente(ini.getString(seccionStyle,
							"text_font_family", "Default"));

					String fuenteEstilo = formateaFuente(ini.getString(seccionStyle,
							"text_font_style", "Regular"));

					int fuenteTam = (int) (ini.getInt(seccionStyle,
							"text_font_size", 14) * escala);

					int colorTexto = ini.getColor(seccionStyle, "text_color",
							res.getColor(R.color.colorTextoEstDef));

					String posicionTexto = ini.getString(seccionStyle, "text_pos",
							"bottom_center");

					CasoTexto caso = parseaCaso(ini.getString(seccionStyle, "text_case",
							"keep"));

					int colorFondoTexto = ini.getColor(seccionStyle,
							"text_bg_color",
							res.getColor(R.color.colorFondoTextoEstDef));
					int tamPadding = (int) (ini.getInt(seccionStyle,
							"text_bg_padding", 5) * escalaPadding);

					String ajuste = ini.getString(seccionStyle, "picture_adjust",
							"margin_wide");

					int tamMargenes = (int) (ini.getInt(seccionStyle,
							"picture_margin", 10) * escala);

					int tamTexto = (int) (ini.getInt(seccionStyle, "text_margin",
							10) * escalaPadding);

					est = new EstiloCelda(nombre, comando, bloqueados,
							colorFondo, forma, colorBorde, grosorBorde,
							redondeo, fuenteTipo, fuenteEstilo, fuenteTam,
							colorTexto, posicionTexto, caso, colorFondoTexto,
							tamPadding, ajuste, tamMargenes, tamTexto);

					if(texto.contains("HACER PI")){
						ini.getInt(seccionStyle, "picture_margin", 10);
						ini.getInt(seccionStyle, "text_margin", 10);
					}
				}

				Celda cel = new Celda(k, row, col, rSpan, cSpan, est,
						desactivada, textoElegido, texto, imagen, imgInet);

				// Commands are added in file order, which is the order siguienteComando runs them
				// in.
				int nComandos = ini.getInt(seccion, "n_commands", 0);
				for (int j = 0; j < nComandos; j++) {
					seccionStyle = seccion + "Command" + (j + 1);
					String comando = ini.getString(seccionStyle, "command", "CmdSay");

					Comando cmd;
					// With use_cell_text the cell text is spoken, otherwise the command's own
					// text; the picture is chosen the same way. A sound is used only when
					// use_sound is set, as a path under the resources folder.
					if (comando.equals("CmdSay")) {
						boolean usaTexto = ini.getBoolean(seccionStyle,
								"use_cell_text", true);
						String textoLeer = "";
						textoLeer = usaTexto ? texto : ini.getString(
								seccionStyle, "text", "");

						boolean usaImg = ini.getBoolean(seccionStyle,
								"use_cell_image", true);
						String imgLeer;
						if (usaImg) {
							imgLeer = imagen;
						} else {
							imgLeer = ini.getString(seccionStyle, "picture", "");
							if (!imgLeer.equals("")) {
								imgLeer = pathRecursos + imgLeer;
							}
							imgInet = ini.getString(seccion, "picture_id", "");
						}

						boolean usaSonido = ini.getBoolean(seccionStyle,
								"use_sound", false);
						String sonidoLeer = usaSonido ? pathRecursos
								+ ini.getString(seccionStyle, "sound", "") : "";

						cmd = new ComandoDecir(this, textoLeer, usaTexto,
								imgLeer, usaImg, sonidoLeer, usaSonido);
					} else if (comando.equals("CmdType")) {
						boolean usaTexto = ini.getBoolean(seccionStyle,
								"use_cell_text",
								res.getBoolean(R.bool.usaTextoCelDef));
						String textoLeer = "";
						textoLeer = usaTexto ? texto : ini.getString(
								seccionStyle, "letters", "");

						boolean usaImg = ini.getBoolean(seccionStyle,
								"use_cell_image", true);
						String imgLeer = "";
						imgLeer = usaImg ? imagen : pathRecursos
								+ ini.getString(seccionStyle, "picture", "");
						imgInet = ini.getString(seccion, "picture_id", "");

						cmd = new ComandoLetras(this, textoLeer, imgLeer);
					} else if (comando.equals("CmdJump")) {
						// page_index is the page key that saltaAPagina looks up, not the page's
						// position in the file.
						int pos = ini.getInt(seccionStyle, "page_index", 0);
						boolean esperar = ini.getBoolean(seccionStyle,
								"wait_speak_done", true);
						cmd = new ComandoSaltar(Principal.this, pos, esperar);
					} else if (comando.equals("CmdJumpBack")) {
						boolean esperar = ini.getBoolean(seccionStyle,
								"wait_speak_done", true);
						cmd = new ComandoAtras(this, esperar);
					} else if (comando.equals("CmdJumpNext")) {
						boolean esperar = ini.getBoolean(seccionStyle,
								"wait_speak_done", true);
						cmd = new ComandoSaltaSiguiente(this, esperar);
					} else if (comando.equals("CmdJumpPrev")) {
						boolean esperar = ini.getBoolean(seccionStyle,
								"wait_speak_done", true);
						cmd = new ComandoSaltaPrevia(this, esperar);
					} else if (comando.equals("CmdJumpHome")) {
						boolean esperar = ini.getBoolean(seccionStyle,
								"wait_speak_done", true);
						cmd = new ComandoInicio(this, esperar);
					} else if (comando.equals("CmdBackspaceBar")) {
						cmd = new ComandoBorraUltimo();
					} else if (comando.equals("CmdClearBar")) {
						cmd = new ComandoBorraTodo();
					} else if (comando.equals("CmdReadBar")) {
						cmd = new ComandoLee();
					} else if (comando.equals("CmdGhostCell")) {
						boolean desvTotal = ini.getBoolean(seccionStyle,
								"hide_completely", false);
						cmd = new ComandoDesvanecer(desvTotal);
					} else if (comando.equals("CmdPlayMusic")) {
						boolean carpeta = ini.getBoolean(seccionStyle,
								"from_music_folder", false);
						String archivo = !carpeta ? pathRecursos +
								ini.getString(seccionStyle, "sound", "") : "";
						boolean pausa = ini.getBoolean(seccionStyle, "pause", false);
						boolean resume = ini.getBoolean(seccionStyle, "resume", false);
						cmd = new ComandoMusicaPlay(carpeta, archivo,
								pausa, resume);
					} else if (comando.equals("CmdPauseMusic")) {
						cmd = new ComandoMusicaPause();
					} else if (comando.equals("CmdResumeMusic")) {
						cmd = new ComandoMusicaResume();
					} else if (comando.equals("CmdStopMusic")) {
						cmd = new ComandoMusicaStop();
					} else if (comando.equals("CmdMusicPrev")) {
						cmd = new ComandoMusicaPrevio();
					} else if (comando.equals("CmdMusicNext")) {
						cmd = new ComandoMusicaSiguiente();
					} else if (comando.equals("CmdMusicVolumeUp")) {
						cmd = new ComandoMusicaSubeVol();
					} else if (comando.equals("CmdMusicVolumeDown")) {
						cmd = new ComandoMusicaBajaVol();
					} else if (comando.equals("CmdShellExecute")) {
						String uri = ini.getString(seccionStyle, "uri", "");
						String extra = ini.getString(seccionStyle, "parameters",
								"");
						boolean relativo = ini.getBoolean(seccionStyle,
								"uri_is_relative", true);
						// The command gets the folder of the board file so it can resolve a
						// relative uri.
						cmd = new ComandoEjecutaAp(this, uri, extra,
								pathDirOrig, relativo);
					} else if (comando.equals("CmdSms")) {
						boolean usaBarra = ini.getBoolean(seccionStyle,
								"use_message_bar", false);
						String telefono = ini.getString(seccionStyle,
								"phone_number", "");
						String smsTexto = ini.getString(seccionStyle, "text",
								"");
						cmd = new ComandoSMS(this, usaBarra, telefono, smsTexto);
					} else if (comando.equals("CmdCopyToClipboard")) {
						boolean textoClip = ini.getBoolean(seccionStyle,
								"as_text", true);
						cmd = new ComandoCopiaPP(this, textoClip);
					} else if (comando.equals("CmdShare")) {
						boolean textoClip = ini.getBoolean(seccionStyle,
								"as_text", true);
						cmd = new ComandoCompartir(this, textoClip);
					} else if (comando.equals("CmdSaveNote")) {
						cmd = new ComandoNotaGuardar();
					} else if (comando.equals("CmdDeleteNote")) {
						cmd = new ComandoNotaBorrar();
					} else if (comando.equals("CmdDeleteAllNotes")) {
						cmd = new ComandoNotaBorrarTodas();
					} else if (comando.equals("CmdShowMoreNotes")) {
						cmd = new ComandoNotaMas();
					} else if (comando.equals("CmdSaveAnswer")) {
						cmd = new ComandoRespuestaGuardar();
					} else if (comando.equals("CmdDeleteAllAnswers")) {
						cmd = new ComandoRespuestaBorrarTodas();
					} else if (comando.equals("CmdShowMoreAnswers")) {
						cmd = new ComandoRespuestaMas();
					} else if (comando.equals("CmdShowMoreTextPredict")) {
						cmd = new ComandoPredicMas();
					} else if (comando.equals("CmdExportPdf")) {
						cmd = new ComandoExportarPDF();
					} else if (comando.equals("CmdSwitchUser")) {
						String usuario = ini.getString(seccionStyle,
								"user_name", "");
						cmd = new ComandoCambiaUsuario(this, usuario);
					} else if (comando.equals("CmdOpenBoard")) {
						String archivo = ini.getString(seccionStyle, "filename",
								"");
						boolean relativo = ini.getBoolean(seccionStyle,
								"filename_is_relative", false);
						// The command gets the folder of the board file so it can resolve a
						// relative file name.
						cmd = new ComandoAbreTablero(this, archivo,
								pathDirOrig, relativo);
					} else if (comando.equals("CmdConjugate")) {

						boolean usaPersona = ini.getBoolean(seccionStyle,
								"change_person", true);
						PersGram persGram = PersGram.getClaveString(ini
								.getString(seccionStyle, "person", "first"));
						boolean usaNum = ini.getBoolean(seccionStyle,
								"change_number", true);
						NumGram numGram = NumGram.getClaveString(ini.getString(
								seccionStyle, "number", "singular"));
						boolean usaTiempo = ini.getBoolean(seccionStyle,
								"change_tense", true);

						String tenseGram = ini.getString(seccionStyle, "tense",
								"infinitive");
						Conjugacion.TiempoGram tiempoGram = TiempoGram.getClaveString(tenseGram);
						cmd = new ComandoConjugar(this, usaPersona, persGram,
								usaNum, numGram, usaTiempo, tiempoGram);
					} else if (comando.equals("CmdGazeCalib")) {
						cmd = new ComandoCalibrar(this);
					} else if (comando.equals("CmdGazePause")) {
						cmd = new ComandoPausaMirada(this);
					} else {
						// Unknown command names become an empty say command, so the cell keeps one
						// command per declared slot.
						cmd = new ComandoDecir(this, "", false, "", false, "",
								false);
					}
					cel.addComando(cmd);
				}
				pg.addCelda(cel);
			}
			// Pages are stored under their index key, which jumps and the history refer to.
			tablero.addPagina(indice, pg);
		}

		// The history is rebuilt once the start index is known from all pages.
		inicializaSaltos();

		return 0;
	}

	/**
	 * Matches the value against the upper-case and lower-case resource strings; anything else, and
	 * null, keeps the original case.
	 */
	private TextViewFuente.CasoTexto parseaCaso(String casoTexto) {
		TextViewFuente.CasoTexto caso = TextViewFuente.CasoTexto.ORI;
		if (casoTexto != null) {

			if (casoTexto.equals(getResources().getString(
					R.string.caso_texto_may))) {
				caso = TextViewFuente.CasoTexto.MAY;
			} else if (casoTexto.equals(getResources().getString(
					R.string.caso_texto_min))) {
				caso = TextViewFuente.CasoTexto.MIN;
			} else {
				caso = TextViewFuente.CasoTexto.ORI;
			}
		}
		return caso;
	}

	public static void setTerminadaBarra(Boolean terminada) {
		terminadaBarra = terminada;
	}

	public static Mirada getMirada(){
		return mirada;
	}

	/**
	 * Method to initialize image processor, create image processor thread
	 * and wrapper thread
	 */
	private static void cameraInit(Context context, final int width, final int height) {
		// A background thread with its own Looper lists the gaze devices once and then keeps
		// polling them. The first device reporting either of the two start-ready statuses gets the
		// downsample factor and is started. When the status last read shows the device running, it
		// is marked started, its settings are loaded and the gaze view is sized to the display;
		// then a single frame request, with argument 500, decides whether gaze is available.
		Thread wrapperThread = new Thread(() -> {
			Looper.prepare();
			QLFragment fragment = new QLFragment();
			QLDevice[] devices = QLDevice.enumerate(context);

			// get settings, create a new QLsettingsList with the correct
			// version
			QLSettings settings = new QLSettings();
			QLDeviceStatus status = null;
			// Se repite la búsqueda hasta que algún dispositivo esté en marcha
			while (true) {
				for (int i = 0; i < devices.length; i++) {
					if (devices[i] == null) {
						continue;
					}
					// store the open Device in the static QLDevice variable
					QLFragment.qlDevice = devices[i];
					status = QLFragment.qlDevice.getStatus();

					if (status.equals(2) || status.equals(1)) {
						QLDouble qld = new QLDouble();
						settings.add("DeviceDownsampleScaleFactor");
						qld.set(initialScaleFactor);
						settings.setValue("DeviceDownsampleScaleFactor", qld);
						QLFragment.qlDevice.importSettings(settings);
						QLFragment.qlDevice.start();
						break;
					}
				}

				if (status.equals(3)) {
					// call ready
					QLFragment.isStarted = true;
					// load settings
					try {
						fragment.loadSettings();
					} catch (Exception e) {
						Log.d("", e.getMessage());
					}

					Log.d("", "while-loop exited!");

					// The gaze view gets the display size measured in inicio.
					mirada.inicializaMirada(width, height);

					if (QLFragment.qlDevice.getFrame(500) != null) {
						// The frame result is stored in the preferences. When no frame arrives,
						// gaze access is also turned off, so comienzaMirada will not start it.
						misPreferencias.setHayDispMirada(true);
						// the board may have loaded before the tracker was found: gaze starts now
						((Activity) context).runOnUiThread(Principal::comienzaMirada);
					} else {
						misPreferencias.setHayDispMirada(false);
						misPreferencias.setHabAccesoMirada(false);
					}

					return;
				}
			}
		});
		wrapperThread.start();
	}

	/**
	 * Finds the view under a window point. Points above the grid's top edge belong to the bar;
	 * points below are turned into grid coordinates. Zero or negative coordinates, a missing grid,
	 * or a hit on a view with zero width or height give null.
	 */
	public static VerboActivableView findViewAt(double x, double y) {
		VerboActivableView vT = null;
		if (x > 0 && y > 0 && miGrid != null) {
			int[] loc = new int[2];
			miGrid.getLocationInWindow(loc);
			if (y >= loc[1]) {
				y -= loc[1];
				if (y >= 0) {
					vT = miGrid.getCeldaAtPos((int) x, (int) y);
				}
			} else {
				vT = miBarra;
			}
		}
		if(vT != null && (vT.getHeight() == 0 || vT.getWidth() == 0)){
			vT = null;
		}
		return vT;
	}

}

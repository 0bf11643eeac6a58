package es.velrabex.verbo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holds one user's preferences in memory. Most values come from a private preferences file named
 * after the user. The default preferences hold only the selected user, the list of users and the
 * alphabetical-order flag. Apart from setOrdenAlfab, the setters change memory only and write
 * nothing to disk.
 */
public class Preferencias {
	/**
	 * Clase que almacena las preferencias de Verbo
	 */
	
	/* TIPOS ENUMERADOS */
	
	/*Posibles modos de comunicación*/
	public enum ModoCom{
		/**
		 * Constant names are stored as strings and read back with valueOf, so renaming a constant
		 * stops saved files and resource defaults from loading. valueOf is case sensitive and
		 * throws IllegalArgumentException on an unknown name.
		 */
		PICT_TEXT, PICT, TEXT, DIRECTA
	}
	/*Posibles modos de acceso*/
	public enum ModoAcc{
		/**
		 * Stored by name and parsed with valueOf, like ModoCom, so the names must not change.
		 */
		DIR, BAR, NAV
	}
	/*Estrategias para evitar la pulsación múltiple*/
	public enum MultiplePulsacion {
		/**
		 * Stored by name and parsed with valueOf, so the names must not change.
		 */
		NO, MISMA, TODAS
	}
	public enum BtnRaton{
		/**
		 * Stored by name for both the select and the advance buttons, so the names must not
		 * change.
		 */
		BTN_IZQ, BTN_DER, BTN_CLQR
	}
	/*Posibles ordenes de barrido*/
	public enum OrdenBar{
		/**
		 * Stored by name and parsed with valueOf, so the names must not change.
		 */
		FILAS, COLUMNAS, CELDAS
	}
	/*Dirección horizontal de barrido*/
	public enum DirHorBar{
		/**
		 * Stored by name and parsed with valueOf, so the names must not change.
		 */
		IZQDER, DERIZQ
	}
	/*Dirección vertical de barrido*/
	public enum DirVerBar{
		/**
		 * Stored by name and parsed with valueOf, so the names must not change.
		 */
		ARRABA, ABAARR
	}
	/*Modo de barrido*/
	public enum ModoBar{
		/**
		 * Stored by name and parsed with valueOf, so the names must not change.
		 */
		MANUAL, SECUENCIAL
	}
	/*Modo de realimentación en el barrido*/
	public enum RealimBar{
		/**
		 * Stored by name and parsed with valueOf, so the names must not change.
		 */
		NINGUNA, TEXTO, SONIDO
	}
	/*Formato en la aplicación de las predicciones*/
	public enum FormPred{
		/**
		 * Stored by name and parsed with valueOf, so the names must not change.
		 */
		MAY, MIN, ORA
	}

	/* OPCIONES */
	
	//Identificador del archivo de preferencias
	private String archUsuario;
	//Motor de síntesis de voz por defecto en el dispositivo
	private static String TTSDefecto;
	//Indica si se usa un proxy
	private boolean usaProxy;
	//Identificador del proxy
	private String ip;
	//Puerto del proxy
	private int puerto;
	//Recursos de la aplicación
	private Resources res;
	//Al abrir la aplicación se lanza automáticamente el tablero de inicio indicado
	private boolean lanzaTabInicio;
	//Tablero de inicio
	private String tableroInicio;
	//Utiliza todo el espacio posible de la pantalla ocultando la barra superior
	private boolean pantallaCompleta;
	//Mantiene la pantalla del dispositivo siempre encendida
	private boolean pantallaEncendida;
	//Bloqueo de botones del dispositivo
	private boolean bloqueoBotones;
	//Indica si la aplicación se encuentra en modo bloqueado
	private boolean bloqueado;
	//Clave para acceder al menú de opciones si la aplicación se encuentra en modo bloqueado
	private String password;
	//Modo de comunicación adoptado
	private ModoCom miModoCom;
	//En el método comunicativo se lee el mensaje
	private boolean leeMensaje;
	//En el método comunicativo se leen las palabras compuestas
	private boolean leePalabrasComp;
	//Al navegar se leen las opciones en el barrido
	private boolean leeBarra;
	//Motor de voz sintética
	private String motorTTS;
	//Idioma para la voz sintética
	private String idiomaTTS;
	//Identificador de la voz sintética
	private String vozTTS;
	//Velocidad de habla
	private float velocidadVoz;
	//Tono de voz
	private float tonoVoz;
	//Conjugación de los verbos
	private boolean conjugarVerbos;
	//Al conjugar un verbo, dejarlo de nuevo con su infinitivo
	private boolean volverAInfinitivo;
	//Modo de acceso adoptado
	private ModoAcc modoAcceso;
	//Habilita el método de acceso táctil. True = Activo, False = Desactivado
	private boolean habAccesoTactil;
	//Optar por no activar un elemento de la pantalla si se está hablando
	private boolean actHabla;
	//Estrategia para evitar la pulsación múltiple
	private MultiplePulsacion evitarPulsacionMult;
	//Tiempo de detección de la pulsación
	private float tiempoPulsacion;
	//Habilita el método de acceso ratón. True = Activo, False = Desactivado
	private boolean habAccesoRaton;
	//Botón del ratón asignado a la elección en el acceso directo o fase de selección en el barrido
	private BtnRaton actBarridoRaton;
	//Botón del ratón asignado a la fase de desplazamiento en el barrido
	private BtnRaton sigBarridoRaton;
	//Habilita el método de acceso teclado. True = Activo, False = Desactivado
	private boolean habAccesoTeclado;
	//Tecla del teclado asignado a la elección en el acceso directo o fase de selección en el barrido. 
	//Almacena el valor técnico vinculado con la tecla.
	private int actBarridoTeclado;
	//Tecla del teclado asignado a la fase de desplazamiento en el barrido
	//Almacena el valor técnico vinculado con la tecla.
	private int sigBarridoTeclado;
	//Habilita el método de acceso joystick. True = Activo, False = Desactivado
	private boolean habAccesoJoy;
	//Botón del joystick asignado a la elección en el acceso directo o fase de selección en el barrido
	//Almacena el valor técnico vinculado con la tecla.
	private int actBarridoJoy;
	//Botón del joystick asignado a la fase de desplazamiento en el barrido
	//Almacena el valor técnico vinculado con la tecla.
	private int sigBarridoJoy;
	//Disponibilidad del dispositivo de seguimiento de la mirada
	private boolean hayDispMirada;
	//Habilita el método de acceso seguimiento de la mirada. True = Activo, False = Desactivado.
	//Es necesario tener el dispositivo disponible
	private boolean habAccesoMirada;
	//Tiempo que debe de estar la mirada en un elemento para activarse
	private float tiempoMirada;
	//Retardo después de clicar en la interfaz
	private float retardoMirada;
	//Muestra la posición de la mirada en la interfaz
	private boolean mostrarPosMirada;
	//Orden en el que se recorren los elementos de la celda en el barrido
	private OrdenBar miOrdenBarrido;
	//Dirección horizontal que sigue el barrido
	private DirHorBar dirHorBar;
	//Dirección vertical que sigue el barrido
	private DirVerBar dirVerBar;
	//Modo de barrido
	private ModoBar modoBar;
	//Tiempo entre dos elementos de la celda que se están recorriendo
	private float tiempoBarrido;
	//Empezar a barrer automáticamente cuando se ofrezcan celdas de navegación
	private boolean empezarBarAutom;
	//Número máximo de filas o columnas que se barre de forma continua antes de quedarse estático
	private int maxCiclosBarrido;
	//Modo de realimentación en el barrido
	private RealimBar realimBar;
	//Tono que se reproduce en el barrido con realimentación
	private Uri tonoRealimBar;
	//Ancho de trazo en el barrido
	private int grosorBarrido;
	//Color en el trazado del barrido
	private int colorBarrido;
	//Ancho de trazo en la activación
	private int grosorActivacion;
	//Color en el trazado de la activación
	private int colorActivacion;
	//Nombre de la carpeta mùsica
	private String carpetaMusica;
	//Volumen de reproducción de la música en el dispositivo
	private int volumenMusica;
	//Diccionario personal del usuario
	private HashSet<String> palDicUsuario;
	//Añadir palabras de las celdas de figuras para las predicciones del diccionario
	private boolean anadirPalabCeldPred;
	//Formato en el diccionario para las palabras de las predicciones
	private FormPred formatoPred;
	//Notas del usuario
	private HashSet<String> notasUsuario;
	//Ordena alfabéticamente las celdas de los paneles
	private boolean ordenAlfab;
	
	//Constructor
	public Preferencias(Context contexto){
		// res must be set before either load path runs, because both call setIdiomaApli and that
		// method uses res.
		res = contexto.getResources();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(contexto);
		//Obtener orden alfabético
		String ordenAlfab_clave = res.getString(R.string.pref_orden_alfab);
		// The alphabetical order lives in the default preferences, not in the user file, so one
		// value is shared by every user.
		ordenAlfab = sharedPref.getBoolean(ordenAlfab_clave, res.getBoolean(R.bool.pref_orden_alfab_def));
		//Obtener motor de síntesis de voz por defecto en el dispositivo
		TTSDefecto = Utilidades.getMotorTTSDefecto(contexto);
		//Obtener usuario
		String usuario_clave = res.getString(R.string.pref_usuario_selec);
		// TTSDefecto, assigned just above, is static and must be set before either branch. The
		// default file writes it, and both loaders use it as the engine default. A missing
		// selected user, read as null, marks the first launch on the device.
		archUsuario = sharedPref.getString(usuario_clave, null);
		//Primera vez que se lanza la aplicación en el dispositivo
		if (archUsuario == null){
			//Crear archivo de preferencias del usuario
			archUsuario = res.getString(R.string.pref_usuario_selec_def);
			//Guardar referencia del archivo
			SharedPreferences.Editor editor = sharedPref.edit();
			// The selected user and the list of users both go into the default preferences. On
			// first launch the list holds only this one user.
			editor.putString(contexto.getString(R.string.pref_usuario_selec), archUsuario);
			Set<String> inicio = new HashSet<String>();
			inicio.add(archUsuario);
		    editor.putStringSet(contexto.getString(R.string.lista_usuarios), inicio);
		    // commit writes synchronously, so the selection is on disk before the user file is
		    // created below.
		    editor.commit();
		    //Crear el archivo de preferencias del usuario
			creaArchivoPreferenciasDefecto(contexto, archUsuario);
		    // On first launch the fields are filled straight from resource defaults instead of
		    // re-reading the file just written.
		    cargaArchivoPreferenciasDefecto(res);
		}else{
			//Cargar las preferencias del usuario
			cargaArchivoPreferencias(contexto, archUsuario);
		}
	}

	/**
	 * Writes a new user file filled with defaults. The name passed in is both the file name and
	 * the stored user name. Only part of the options is written. Keys left out, such as full
	 * screen, lock, password, notes and prediction format, fall back to resource defaults when the
	 * file is loaded. The engine written is the static TTSDefecto, so a constructor must have run
	 * first.
	 */
	public static void creaArchivoPreferenciasDefecto(Context contexto, String usuario){
		SharedPreferences.Editor editorPref = contexto.getSharedPreferences(usuario, Context.MODE_PRIVATE).edit();
		Resources res = contexto.getResources();
		//Nombre de usuario
		String usuario_clave = res.getString(R.string.pref_nombre_usuario);
		editorPref.putString(usuario_clave, usuario);
		//Idioma de la aplicación
		String idioma_clave = res.getString(R.string.pref_idioma_apli);
		String idioma_def = res.getString(R.string.pref_idioma_apli_def);
		editorPref.putString(idioma_clave, idioma_def);
		//Lanza la tabla de inicio
		String lanTabIni_clave = res.getString(R.string.pref_lanza_verbo_inicio);
		boolean lanTabIni_def = res.getBoolean(R.bool.pref_lanza_verbo_inicio_def);
		editorPref.putBoolean(lanTabIni_clave, lanTabIni_def);
		//Lanza el tablero de inicio
		String lanTabIni2_clave = res.getString(R.string.pref_lanza_tablero_inicio);
		boolean lanTabIni2_def = res.getBoolean(R.bool.pref_lanza_tablero_inicio_def);
		editorPref.putBoolean(lanTabIni2_clave, lanTabIni2_def);
		//Nombre del tablero de inicio
		String nomTableroIni_clave = res.getString(R.string.pref_nom_tablero_inicio);
		String nomTableroIni_def = res.getString(R.string.pref_nom_tablero_inicio_def);
		editorPref.putString(nomTableroIni_clave, nomTableroIni_def);
		//Habilitar el uso del proxy
		String usoProxy_clave = res.getString(R.string.pref_usa_proxy);
		boolean usoProxy_def = res.getBoolean(R.bool.pref_usa_proxy_def);
		editorPref.putBoolean(usoProxy_clave, usoProxy_def);
		//Direccion IP del proxy
		String ip_clave = res.getString(R.string.pref_dir_ip);
		String ip_def = res.getString(R.string.pref_dir_ip_def);
		editorPref.putString(ip_clave, ip_def);
		//Puerto del proyx
		String puerto_clave = res.getString(R.string.pref_puerto);
		// The port is stored as a string and parsed to an int on load, with 0 when parsing fails.
		String puerto_def = res.getString(R.string.pref_puerto_def);
		editorPref.putString(puerto_clave, puerto_def);
		//Modo comunicativo
		String modComClave = res.getString(R.string.pref_modo_com);
		String modComDef = res.getString(R.string.pref_modo_com_def);
		editorPref.putString(modComClave, modComDef);
		//LeeMensaje
		String leeMensajeClave = res.getString(R.string.pref_leer_mensaje);
		boolean leeMensajeDef = res.getBoolean(R.bool.pref_leer_mensaje_def);
		editorPref.putBoolean(leeMensajeClave, leeMensajeDef);
		//LeePalabrasComp
		String leePalabrasCompClave = res.getString(R.string.pref_leer_palabras_comp);
		boolean leePalabrasCompDef = res.getBoolean(R.bool.pref_leer_palabras_comp_def);
		editorPref.putBoolean(leePalabrasCompClave, leePalabrasCompDef);
		//LeeBarra
		String leeBarraClave = res.getString(R.string.pref_leer_barra);
		boolean leeBarraDef = res.getBoolean(R.bool.pref_leer_barra_def);
		editorPref.putBoolean(leeBarraClave, leeBarraDef);
		//Motor voz sistema
		String MotorVozSisClave = res.getString(R.string.pref_motores_voz);
		// Uses the static device default engine, not a resource value.
		editorPref.putString(MotorVozSisClave, TTSDefecto);
		//Idioma voz
		String idiomaVozSisClave = res.getString(R.string.pref_idioma_tts);
		String idiomaVozSisDef = res.getString(R.string.pref_voz_tts_def);
		editorPref.putString(idiomaVozSisClave, idiomaVozSisDef);
		//Voz del usuario
		String vozUsuarioClave = res.getString(R.string.pref_voz_tts);
		String vozUsuarioDef = res.getString(R.string.pref_voz_tts_def);
		editorPref.putString(vozUsuarioClave, vozUsuarioDef);
		//Velocidad
		String velVozClave = res.getString(R.string.pref_velocidad_voz);
		// This TypedValue is reused by the speech, pulse, gaze and scan-time defaults. Each
		// getValue call overwrites it, so every value must be read with getFloat before the next
		// call.
		TypedValue outValue = new TypedValue();
		// The dimen resource must be declared as a float item. getFloat reinterprets the raw data
		// of the resolved value.
		res.getValue(R.dimen.pref_velocidad_voz_def, outValue, true);
		float velVozDef = outValue.getFloat();
		editorPref.putFloat(velVozClave, velVozDef);
		//Tono
		String tonoVozClave = res.getString(R.string.pref_tono_voz);
		res.getValue(R.dimen.pref_tono_voz_def, outValue, true);
		float tonoVozDef = outValue.getFloat();
		editorPref.putFloat(tonoVozClave, tonoVozDef);
		//Conjugar verbos
		String conjVerbosClave = res.getString(R.string.pref_conjugar_verbos);
		boolean conjVerbosDef = res.getBoolean(R.bool.pref_conjugar_verbos_def);
		editorPref.putBoolean(conjVerbosClave, conjVerbosDef);
		//Volver a infinitivo
		String volverInfinitivoClave = res.getString(R.string.pref_volver_infinitivo);
		boolean volverInfinitivoDef = res.getBoolean(R.bool.pref_volver_infinitivo_def);
		editorPref.putBoolean(volverInfinitivoClave, volverInfinitivoDef);
		//Modo de acceso
		String ModoAccClave = res.getString(R.string.pref_modo_acceso);
		String ModoAccDef = res.getString(R.string.pref_modo_acceso_def);
		editorPref.putString(ModoAccClave, ModoAccDef);
		//Acceso táctil
		String AccesoTactilClave = res.getString(R.string.pref_hab_acceso_tactil);
		boolean AccesoTactilDef = res.getBoolean(R.bool.pref_hab_acceso_tactil_def);
		editorPref.putBoolean(AccesoTactilClave, AccesoTactilDef);
		//Multiple pulsación
		String MultiPulsacionClave = res.getString(R.string.pref_evitar_multiple_pulsacion);
		String MultiPulsacionDef = res.getString(R.string.pref_evitar_multiple_pulsacion_def);
		editorPref.putString(MultiPulsacionClave, MultiPulsacionDef);
		//Tiempo de Pulsación
		String tiempoPulsacionClave = res.getString(R.string.pref_tiempo_pulsacion);
		res.getValue(R.dimen.pref_tiempo_pulsacion_def, outValue, true);
		float tiempoPulsacionDef = outValue.getFloat();
		editorPref.putFloat(tiempoPulsacionClave, tiempoPulsacionDef);
		//Acceso ratón
		String AccesoRatonClave = res.getString(R.string.pref_hab_acceso_raton);
		boolean AccesoRatonDef = res.getBoolean(R.bool.pref_hab_acceso_raton_def);
		editorPref.putBoolean(AccesoRatonClave, AccesoRatonDef);
		//Actualiza asociación de teclas del ratón
		String ActualizaRatonClave = res.getString(R.string.pref_act_barrido_raton);
		String ActualizaRatonDef = res.getString(R.string.pref_act_barrido_raton_def);
		editorPref.putString(ActualizaRatonClave, ActualizaRatonDef);
		//Siguiente barrido en el botón del ratón
		String SigRatonClave = res.getString(R.string.pref_sig_barrido_raton);
		String SigRatonDef = res.getString(R.string.pref_sig_barrido_raton_def);
		editorPref.putString(SigRatonClave, SigRatonDef);
		//Acceso teclado
		String AccesoTecladoClave = res.getString(R.string.pref_hab_acceso_teclado);
		boolean AccesoTecladoDef = res.getBoolean(R.bool.pref_hab_acceso_teclado_def);
		editorPref.putBoolean(AccesoTecladoClave, AccesoTecladoDef);
		//Actualiza asociación del teclado
		String ActualizaTecladoClave = res.getString(R.string.pref_act_barrido_teclado);
		// Keyboard codes are stored as ints, while joystick codes below are stored as strings. The
		// loader reads each with the matching type, and SharedPreferences throws
		// ClassCastException if a key holds a different type.
		int ActualizaTecladoDef = res.getInteger(R.integer.pref_act_barrido_teclado_def);
		editorPref.putInt(ActualizaTecladoClave, ActualizaTecladoDef);
		//Siguiente barrido en el teclado
		String SigTecladoClave = res.getString(R.string.pref_sig_barrido_teclado);
		int SigTecladoDef = res.getInteger(R.integer.pref_sig_barrido_teclado_def);
		editorPref.putInt(SigTecladoClave, SigTecladoDef);
		//Acceso Joystick
		String AccesoJoyClave = res.getString(R.string.pref_hab_acceso_joy);
		boolean AccesoJoyDef = res.getBoolean(R.bool.pref_hab_acceso_joy_def);
		editorPref.putBoolean(AccesoJoyClave, AccesoJoyDef);
		//Siguiente barrido en el Joystick
		String SigJoyClave = res.getString(R.string.pref_sig_barrido_joy);
		// Joystick codes are stored as strings and turned into ints with Integer.valueOf on load,
		// so the value must be numeric text.
		String SigJoyDef = res.getString(R.string.pref_sig_barrido_joy_def);
		editorPref.putString(SigJoyClave, SigJoyDef);
		//Actualiza asociación del Joystick
		String ActualizaJoyClave = res.getString(R.string.pref_act_barrido_joy);
		String ActualizaJoyDef = res.getString(R.string.pref_act_barrido_joy_def);
		editorPref.putString(ActualizaJoyClave, ActualizaJoyDef);
		//Acceso con la mirada
		String AccesoMiradaClave = res.getString(R.string.pref_hab_acceso_mirada);
		boolean AccesoMiradaDef = res.getBoolean(R.bool.pref_hab_acceso_mirada_def);
		editorPref.putBoolean(AccesoMiradaClave, AccesoMiradaDef);
		//Tiempo de mirada
		String tiempoMiradaClave = res.getString(R.string.pref_tiempo_mirada);
		res.getValue(R.dimen.pref_tiempo_mirada_def, outValue, true);
		float tiempoMiradaDef = outValue.getFloat();
		editorPref.putFloat(tiempoMiradaClave, tiempoMiradaDef);
		//Tiempo desde que se pulsa hasta la mirada
		String retardoMiradaClave = res.getString(R.string.pref_retardo_mirada);
		res.getValue(R.dimen.pref_retardo_mirada_def, outValue, true);
		float retardoMiradaDef = outValue.getFloat();
		editorPref.putFloat(retardoMiradaClave, retardoMiradaDef);
		//Orden en los Barridos
		String OrdenBarridoClave = res.getString(R.string.pref_orden_barrido);
		String OrdenBarridoDef = res.getString(R.string.pref_orden_barrido_def);
		editorPref.putString(OrdenBarridoClave, OrdenBarridoDef);
		//Dirección horizontal de barrido
		String dirHorBarClave = res.getString(R.string.pref_dir_hor_barrido);
		String dirHorBarDef = res.getString(R.string.pref_dir_hor_barrido_def);
		editorPref.putString(dirHorBarClave, dirHorBarDef);
		//Dirección vertical de barrido
		String dirVerBarClave = res.getString(R.string.pref_dir_ver_barrido);
		String dirVerBarDef = res.getString(R.string.pref_dir_ver_barrido_def);
		editorPref.putString(dirVerBarClave, dirVerBarDef);
		//Modo de barrido
		String modoBarridoClave = res.getString(R.string.pref_modo_barrido);
		String modoBarridoDef = res.getString(R.string.pref_modo_barrido_def);
		editorPref.putString(modoBarridoClave, modoBarridoDef);
		//Tiempo de barrido
		String tiempoBarridoClave = res.getString(R.string.pref_tiempo_bar_sec);
		res.getValue(R.dimen.pref_tiempo_bar_sec_def, outValue, true);
		float tiempoBarridoDef = outValue.getFloat();
		editorPref.putFloat(tiempoBarridoClave, tiempoBarridoDef);
		//Comenzar barrido automáticamente
		String BarridoAutoClave = res.getString(R.string.pref_empezar_barrido_autom);
		boolean BarridoAutoDef = res.getBoolean(R.bool.pref_empezar_barrido_autom_def);
		editorPref.putBoolean(BarridoAutoClave, BarridoAutoDef);
		//Número de ciclos en el barrido
		String ciclosBarridoClave = res.getString(R.string.pref_ciclos_barrido);
		// The cycle count is stored as a string and parsed with Integer.valueOf on load.
		String ciclosBarridoDef = res.getString(R.string.pref_ciclos_barrido_def);
		editorPref.putString(ciclosBarridoClave, ciclosBarridoDef);
		//Realimentación en el barrido
		String realimBarridoClave = res.getString(R.string.pref_realim_barrido);
		String realimBarridoDef = res.getString(R.string.pref_realim_barrido_def);
		editorPref.putString(realimBarridoClave, realimBarridoDef);
		//Tono de un barrido con realimentación 
		String tonoBarridoClave = res.getString(R.string.pref_tono_realim_barrido);
		String tonoBarridoDef = res.getString(R.string.pref_tono_realim_barrido_def);
		editorPref.putString(tonoBarridoClave, tonoBarridoDef);
		//Grosor del borde de barrido
		String grosorBarridoClave = res.getString(R.string.pref_grosor_barrido);
		// Border widths are stored as floats and read back with getFloat, then cast to int.
		// Writing them with putInt would make the loader throw ClassCastException.
		TypedValue outValue2 = new TypedValue();
		res.getValue(R.dimen.pref_grosor_barrido_def, outValue2, true);
		float grosorBarridoDef = outValue2.getFloat();
		editorPref.putFloat(grosorBarridoClave, grosorBarridoDef);
		//Color del borde de barrido
		String colorBarridoClave = res.getString(R.string.pref_color_barrido);
		// Colours are stored as text and turned into ints with Color.parseColor on load.
		String colorBarridoDef = res.getString(R.string.pref_color_barrido_def);
		editorPref.putString(colorBarridoClave, colorBarridoDef);
		//Grosor del borde de activación
		String grosorActivacionClave = res.getString(R.string.pref_grosor_activacion);
		TypedValue outValue3 = new TypedValue();
		res.getValue(R.dimen.pref_grosor_activacion_def, outValue3, true);
		float grosorActivacionDef = outValue3.getFloat();
		editorPref.putFloat(grosorActivacionClave, grosorActivacionDef);
		//Color del borde de activación
		String colorActivacionClave = res.getString(R.string.pref_color_activacion);
		String colorActivacionDef = res.getString(R.string.pref_color_activacion_def);
		editorPref.putString(colorActivacionClave, colorActivacionDef);
		//carpeta musica
		String carpetaMusicaClave = res.getString(R.string.pref_nom_carpeta_musica);
		String carpetaMusicaDef = res.getString(R.string.pref_nom_carpeta_musica_def);
		editorPref.putString(carpetaMusicaClave, carpetaMusicaDef);
		//Volumen música
		String volMusicaClave = res.getString(R.string.pref_volumen_musica);
		// The volume is stored as a float and cast to int on load.
		TypedValue outValue4 = new TypedValue();
		res.getValue(R.dimen.pref_volumen_musica_def, outValue4, true);
		float volMusicaDef = outValue4.getFloat();
		editorPref.putFloat(volMusicaClave, volMusicaDef);
		//Diccionario del usuario
		String diccionarioClave = res.getString(R.string.pref_diccionario_usuario);
		// The dictionary starts empty. Words are added later through addPalabDicUsuario.
		Set<String> palDicUsuario = new HashSet<String>();
	    editorPref.putStringSet(diccionarioClave, palDicUsuario);
	    //Añadir palabras de las celdas de figura para el diccionario.
	    String addPalabCeldPredClave = res.getString(R.string.pref_anadir_palab_celdas_pred);
		boolean addPalabCeldPredDef = res.getBoolean(R.bool.pref_anadir_palab_celdas_pred_def);
	    editorPref.putBoolean(addPalabCeldPredClave, addPalabCeldPredDef);
		//Confirma los cambios
		editorPref.commit();
	}
	
	/**
	 * Fills every field from resource defaults without reading any file. It covers more options
	 * than creaArchivoPreferenciasDefecto writes.
	 */
	private void cargaArchivoPreferenciasDefecto(Resources res){
		//Idioma de la aplicación
		String idioma_def = res.getString(R.string.pref_idioma_apli_def);
		// Changes the locale of the shared Resources, so it needs res already assigned.
		setIdiomaApli(idioma_def);
		//Lanza el tablero de inicio
		lanzaTabInicio = res.getBoolean(R.bool.pref_lanza_tablero_inicio_def);
		//Nombre del tablero de inicio
		tableroInicio = res.getString(R.string.pref_nom_tablero_inicio_def);
		//Pantalla completa
		pantallaCompleta = res.getBoolean(R.bool.pref_pantalla_completa_def);
		//Pantalla encendida
		pantallaEncendida = res.getBoolean(R.bool.pref_pantalla_encendida_def);
		//Bloqueo de botones
		bloqueoBotones = res.getBoolean(R.bool.pref_bloqueo_bot_def);
		//Bloqueado
		bloqueado = res.getBoolean(R.bool.pref_bloqueado_def);
		//Password
		password = res.getString(R.string.pref_password_def);
		//Habilitar el uso del proxy
		usaProxy = res.getBoolean(R.bool.pref_usa_proxy_def);
		//Direccion IP del proxy
		ip = res.getString(R.string.pref_dir_ip_def);
		//Puerto del proxy (hay que hacer la conversión de cadena a entero)
		String p = res.getString(R.string.pref_puerto_def);
		// Integer.parseInt throws NumberFormatException on empty or non-numeric text. Here that
		// becomes port 0.
		try{
			puerto = Integer.parseInt(p);
		}catch (Exception e){
			//Asignar un valor en caso de error
			puerto = 0;
		}
		//Modo comunicativo
		String modCom = res.getString(R.string.pref_modo_com_def);
		// The resource default must equal one constant name exactly, or valueOf throws and
		// construction fails.
		miModoCom = ModoCom.valueOf(modCom);
		//LeeMensaje
		leeMensaje = res.getBoolean(R.bool.pref_leer_mensaje_def);
		//LeePalabrasComp
		leePalabrasComp = res.getBoolean(R.bool.pref_leer_palabras_comp_def);
		//LeeBarra
		leeBarra = res.getBoolean(R.bool.pref_leer_barra_def);
		//Motor voz sistema
		motorTTS = TTSDefecto;
		//Idioma voz
		idiomaTTS = res.getString(R.string.pref_idioma_tts_def);
		//Voz del usuario
		vozTTS = res.getString(R.string.pref_voz_tts_def);
		//Conjugar verbos
		conjugarVerbos = res.getBoolean(R.bool.pref_conjugar_verbos_def);
		//Infinitivo verbos
		volverAInfinitivo = res.getBoolean(R.bool.pref_volver_infinitivo_def);
		//Velocidad
		TypedValue outValue = new TypedValue();
		res.getValue(R.dimen.pref_velocidad_voz_def, outValue, true);
		velocidadVoz = outValue.getFloat();
		//Tono
		res.getValue(R.dimen.pref_tono_voz_def, outValue, true);
		tonoVoz = outValue.getFloat();
		//Modo de acceso
		String modoAcc = res.getString(R.string.pref_modo_acceso_def);
		// The resource default must be DIR, BAR or NAV exactly.
		modoAcceso = ModoAcc.valueOf(modoAcc);
		//Acceso táctil
		habAccesoTactil = res.getBoolean(R.bool.pref_hab_acceso_tactil_def);
		//Actividad en los elementos de la pantalla
		actHabla = !res.getBoolean(R.bool.pref_no_activar_hablando_def);
		//Multiple pulsación
		String MultiPul = res.getString(R.string.pref_evitar_multiple_pulsacion_def);
		// The resource default must be NO, MISMA or TODAS exactly.
		evitarPulsacionMult = MultiplePulsacion.valueOf(MultiPul);
		//Tiempo de pulsación
		res.getValue(R.dimen.pref_tiempo_pulsacion_def, outValue, true);
		tiempoPulsacion = outValue.getFloat();
		//Acceso ratón
		habAccesoRaton = res.getBoolean(R.bool.pref_hab_acceso_raton_def);
		//Actualiza asociación de teclas del ratón
		String aRaton = res.getString(R.string.pref_act_barrido_raton_def);
		// The same BtnRaton constant may be given to both the select and the advance buttons.
		// Nothing here keeps them apart.
		actBarridoRaton = BtnRaton.valueOf(aRaton);
		//Siguiente barrido en el botón del ratón
		String sRaton = res.getString(R.string.pref_sig_barrido_raton_def);
		sigBarridoRaton = BtnRaton.valueOf(sRaton);
		//Acceso teclado
		habAccesoTeclado = res.getBoolean(R.bool.pref_hab_acceso_teclado_def);
		//Actualiza asociación del teclado
		actBarridoTeclado = res.getInteger(R.integer.pref_act_barrido_teclado_def);
		//Siguiente barrido en el teclado
		sigBarridoTeclado = res.getInteger(R.integer.pref_sig_barrido_teclado_def);
		//Accesto Joystick
		habAccesoJoy = res.getBoolean(R.bool.pref_hab_acceso_joy_def);
		//Siguiente barrido en el Joystick
		sigBarridoJoy = Integer.valueOf(res.getString(R.string.pref_sig_barrido_joy_def));
		//Actualiza asociación del Joystick
		actBarridoJoy = Integer.valueOf(res.getString(R.string.pref_act_barrido_joy_def));
		//Disponibilidad dispositivo de seguimiento de la mirada
		hayDispMirada = res.getBoolean(R.bool.pref_hay_disp_mirada_def);
		//Habilitación del seguimiento de la mirada
		habAccesoMirada = res.getBoolean(R.bool.pref_hab_acceso_mirada_def);
		//Tiempo de mirada
		res.getValue(R.dimen.pref_tiempo_mirada_def, outValue, true);
		tiempoMirada = outValue.getFloat();
		//Retardo de la mirada desde que se pulsa
		res.getValue(R.dimen.pref_retardo_mirada_def, outValue, true);
		retardoMirada = outValue.getFloat();
		//Mostrar posición mirada
		mostrarPosMirada = res.getBoolean(R.bool.pref_mostrar_pos_mirada_def);
		//Orden en los Barridos
		String optBarrido = res.getString(R.string.pref_orden_barrido_def);
		miOrdenBarrido = OrdenBar.valueOf(optBarrido);
		//Dirección horizontal de barrido
		String dirHorBar = res.getString(R.string.pref_dir_hor_barrido_def);
		this.dirHorBar = DirHorBar.valueOf(dirHorBar);
		//Dirección vertical de barrido
		String dirVerBar = res.getString(R.string.pref_dir_ver_barrido_def);
		this.dirVerBar = DirVerBar.valueOf(dirVerBar);
		//Modo de barrido
		String modoBarrido = res.getString(R.string.pref_modo_barrido_def);
		modoBar = ModoBar.valueOf(modoBarrido);
		//Tiempo de barrido
		res.getValue(R.dimen.pref_tiempo_bar_sec_def, outValue, true);
		tiempoBarrido = outValue.getFloat();
		//Comenzar barrido automáticamente
		empezarBarAutom = res.getBoolean(R.bool.pref_empezar_barrido_autom_def);
		//Número de ciclos de barrido
		String ciclosBarrido = res.getString(R.string.pref_ciclos_barrido_def);
		// Unlike the port, a non-numeric value here is not caught and throws
		// NumberFormatException.
		maxCiclosBarrido = Integer.valueOf(ciclosBarrido);
		//Realimentación en el barrido
		String realimBarrido = res.getString(R.string.pref_realim_barrido_def);
		realimBar = RealimBar.valueOf(realimBarrido);
		//Tono de un barrido con realimentación
		String tonoBarrido = res.getString(R.string.pref_tono_realim_barrido_def);
		// Uri.parse does not check the text, so an unreadable tone only shows when it is played.
		tonoRealimBar = Uri.parse(tonoBarrido);
		//Grosor del borde de Barrido
		TypedValue outValue2 = new TypedValue();
		res.getValue(R.dimen.pref_grosor_barrido_def, outValue2, true);
		// The cast truncates toward zero, so a default of 2.7 gives a width of 2.
		grosorBarrido = (int) outValue2.getFloat();
		//Color del borde de Barrido
		String colorBarrido = res.getString(R.string.pref_color_barrido_def);
		// Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" as well as some colour names. For
		// example "#FF0000" gives 0xFFFF0000, opaque red. Any other text throws
		// IllegalArgumentException.
		this.colorBarrido = Color.parseColor(colorBarrido);
		//Grosor del borde de Activación
		TypedValue outValue3 = new TypedValue();
		res.getValue(R.dimen.pref_grosor_activacion_def, outValue3, true);
		grosorActivacion = (int) outValue3.getFloat();
		//Color del borde de Activación
		String colorActivacion = res.getString(R.string.pref_color_activacion_def);
		this.colorActivacion = Color.parseColor(colorActivacion);
		//Carpeta musica
		carpetaMusica = res.getString(R.string.pref_nom_carpeta_musica_def);
		//Volumen de música
		TypedValue outValue4 = new TypedValue();
		res.getValue(R.dimen.pref_volumen_musica_def, outValue4, true);
		// The cast truncates, so 7.9 becomes volume 7.
		volumenMusica = (int) outValue4.getFloat();
		//Diccionario del usuario
		palDicUsuario = new HashSet<String>();
		//Añadir palabras de las celdas de figura para el diccionario.
		anadirPalabCeldPred = res.getBoolean(R.bool.pref_anadir_palab_celdas_pred_def);
		//Formato de las palabras de las predicciones en el diccionario
		formatoPred = FormPred.valueOf(res.getString(R.string.pref_formato_pred_def));
		//Notas del usuario
		notasUsuario = new HashSet<String>();
	}
	
	/*
	 * Para cargar el archivo de preferencias
	 */
	
	public void cargaArchivoPreferencias(Context contexto, String usuario) {
		// The file name is the user name, so each user has a separate private file. A name that
		// has never been written gives an empty file, and every option then takes its resource
		// default.
		SharedPreferences sharedPref = contexto.getSharedPreferences(usuario, Context.MODE_PRIVATE);
		Resources res = contexto.getResources();
		//Idioma de la aplicación
		String idioma_clave = res.getString(R.string.pref_idioma_apli);
		String idioma_def = res.getString(R.string.pref_idioma_apli_def);
		// The stored tag is applied to the app configuration at once, not just kept in a field.
		setIdiomaApli(sharedPref.getString(idioma_clave, idioma_def));
		//Lanza el tablero de inicio
		String lanTabIni_clave = res.getString(R.string.pref_lanza_tablero_inicio);
		boolean lanTabIni_def = res.getBoolean(R.bool.pref_lanza_tablero_inicio_def);
		lanzaTabInicio = sharedPref.getBoolean(lanTabIni_clave, lanTabIni_def);
		//Nombre del tablero de inicio
		String nomTableroIni_clave = res.getString(R.string.pref_nom_tablero_inicio);
		String nomTableroIni_def = res.getString(R.string.pref_nom_tablero_inicio_def);
		tableroInicio = sharedPref.getString(nomTableroIni_clave, nomTableroIni_def);
		//Pantalla completa
		String pantallaCompleta_clave = res.getString(R.string.pref_pantalla_completa);
		boolean pantallaCompleta_def = res.getBoolean(R.bool.pref_pantalla_completa_def);
		this.pantallaCompleta = sharedPref.getBoolean(pantallaCompleta_clave, pantallaCompleta_def);
		//Pantalla encendida
		String pantallaEncendida_clave = res.getString(R.string.pref_pantalla_encendida);
		boolean pantallaEncendida_def = res.getBoolean(R.bool.pref_pantalla_encendida_def);
		this.pantallaEncendida = sharedPref.getBoolean(pantallaEncendida_clave, pantallaEncendida_def);
		//Bloqueo de botones
		String bloqueoBotones_clave = res.getString(R.string.pref_bloqueo_bot);
		boolean bloqueoBotones_def = res.getBoolean(R.bool.pref_bloqueo_bot_def);
		this.bloqueoBotones = sharedPref.getBoolean(bloqueoBotones_clave, bloqueoBotones_def);
		//Bloqueado
		String bloqueado_clave = res.getString(R.string.pref_bloqueado);
		boolean bloqueado_def = res.getBoolean(R.bool.pref_bloqueado_def);
		this.bloqueado = sharedPref.getBoolean(bloqueado_clave, bloqueado_def);
		//Password
		String password_clave = res.getString(R.string.pref_password);
		String password_def = res.getString(R.string.pref_password_def);
		this.password = sharedPref.getString(password_clave, password_def);
		//Habilitar el uso del proxy
		String usoProxy_clave = res.getString(R.string.pref_usa_proxy);
		boolean usoProxy_def = res.getBoolean(R.bool.pref_usa_proxy_def);
		usaProxy = sharedPref.getBoolean(usoProxy_clave, usoProxy_def);
		//Direccion IP del proxy
		String ip_clave = res.getString(R.string.pref_dir_ip);
		String ip_def = res.getString(R.string.pref_dir_ip_def);
		ip = sharedPref.getString(ip_clave, ip_def);
		//Puerto del proyx (hay que hacer la conversión de cadena a entero)
		String puerto_clave = res.getString(R.string.pref_puerto);
		String puerto_def = res.getString(R.string.pref_puerto_def);
		// An empty string or a non-numeric stored value gives port 0 through the catch below.
		String p = sharedPref.getString(puerto_clave, puerto_def);
		try{
			puerto = Integer.parseInt(p);
		}catch (Exception e){
			//Asignar un valor en caso de error
			puerto = 0;
		}
		//Modo comunicativo
		String modComClave = res.getString(R.string.pref_modo_com);
		String modComDef = res.getString(R.string.pref_modo_com_def);
		String modCom = sharedPref.getString(modComClave, modComDef);
		// A stored name that is not a ModoCom constant makes valueOf throw, and loading stops at
		// this point.
		miModoCom = ModoCom.valueOf(modCom);
		//LeeMensaje
		String leeMensajeClave = res.getString(R.string.pref_leer_mensaje);
		boolean leeMensajeDef = res.getBoolean(R.bool.pref_leer_mensaje_def);
		this.leeMensaje = sharedPref.getBoolean(leeMensajeClave, leeMensajeDef);
		//LeePalabrasComp
		String leePalabrasCompClave = res.getString(R.string.pref_leer_palabras_comp);
		boolean leePalabrasCompDef = res.getBoolean(R.bool.pref_leer_palabras_comp_def);
		this.leePalabrasComp = sharedPref.getBoolean(leePalabrasCompClave, leePalabrasCompDef);
		//LeeBarra
		String leeBarraClave = res.getString(R.string.pref_leer_barra);
		boolean leeBarraDef = res.getBoolean(R.bool.pref_leer_barra_def);
		this.leeBarra = sharedPref.getBoolean(leeBarraClave, leeBarraDef);
		//Motor voz sistema
		String MotorVozSisClave = res.getString(R.string.pref_motores_voz);
		// With no stored engine, the static device default is used.
		this.motorTTS = sharedPref.getString(MotorVozSisClave, TTSDefecto);

		//Idioma voz
		String idiomaVozSisClave = res.getString(R.string.pref_idioma_tts);
		String idiomaVozSisDef = res.getString(R.string.pref_voz_tts_def);
		this.idiomaTTS = sharedPref.getString(idiomaVozSisClave, idiomaVozSisDef);
		// The stored "und" is turned into an empty string, so callers see no language.
		// setIdiomaTTS leaves the engine language unchanged for an empty string and returns true.
		if (idiomaTTS.equals("und"))	idiomaTTS = "";
		//Voz usuario
		String vozUsuarioClave = res.getString(R.string.pref_voz_tts);
		String vozUsuarioDef = res.getString(R.string.pref_voz_tts_def);
		this.vozTTS = sharedPref.getString(vozUsuarioClave, vozUsuarioDef);
		// Same rule as the language: "und" becomes an empty voice identifier.
		if (vozTTS.equals("und"))	vozTTS = "";
		//Velocidad
		String velVozClave = res.getString(R.string.pref_velocidad_voz);
		TypedValue outValue1 = new TypedValue();
		res.getValue(R.dimen.pref_velocidad_voz_def, outValue1, true);
		float velVozDef = outValue1.getFloat();
		this.velocidadVoz = sharedPref.getFloat(velVozClave, velVozDef);
		//Tono
		String tonoVozClave = res.getString(R.string.pref_tono_voz);
		TypedValue outValue2 = new TypedValue();
		res.getValue(R.dimen.pref_tono_voz_def, outValue2, true);
		float tonoVozDef = outValue2.getFloat();
		this.tonoVoz = sharedPref.getFloat(tonoVozClave, tonoVozDef);
		//Conjugar verbos
		String conjVerbosClave = res.getString(R.string.pref_conjugar_verbos);
		boolean conjVerbosDef = res.getBoolean(R.bool.pref_conjugar_verbos_def);
		this.conjugarVerbos = sharedPref.getBoolean(conjVerbosClave, conjVerbosDef);
		//Volver a infinitivo
		String volverInfinitivoClave = res.getString(R.string.pref_volver_infinitivo);
		boolean volverInfinitivoDef = res.getBoolean(R.bool.pref_volver_infinitivo_def);
		this.volverAInfinitivo = sharedPref.getBoolean(volverInfinitivoClave, volverInfinitivoDef);
		//Modo de Acceso
		String ModeAccClave = res.getString(R.string.pref_modo_acceso);
		String ModeAccDef = res.getString(R.string.pref_modo_acceso_def);
		String ModeAcc = sharedPref.getString(ModeAccClave, ModeAccDef);
		modoAcceso = ModoAcc.valueOf(ModeAcc);
		//Acceso táctil
		String AccesoClave = res.getString(R.string.pref_hab_acceso_tactil);
		boolean AccDef = res.getBoolean(R.bool.pref_hab_acceso_tactil_def);
		this.habAccesoTactil = sharedPref.getBoolean(AccesoClave, AccDef);
		//Actividad en los elementos de la pantalla
		String actHablaClave = res.getString(R.string.pref_no_activar_hablando);
		boolean actHablaDef = res.getBoolean(R.bool.pref_no_activar_hablando_def);
		// The stored option is the negated one, "do not activate while speaking". A stored true
		// therefore gives actHabla false.
		actHabla = !sharedPref.getBoolean(actHablaClave, actHablaDef);
		//Multiple pulsación
		String multClave = res.getString(R.string.pref_evitar_multiple_pulsacion);
		String multDef = res.getString(R.string.pref_evitar_multiple_pulsacion_def);
		String mult = sharedPref.getString(multClave, multDef);
		// A stored name outside NO, MISMA or TODAS makes valueOf throw.
		this.evitarPulsacionMult = MultiplePulsacion.valueOf(mult);
		//Tiempo de pulsación
		String tiempoPulsacionClave = res.getString(R.string.pref_tiempo_pulsacion);
		TypedValue outValue3 = new TypedValue();
		res.getValue(R.dimen.pref_tiempo_pulsacion_def, outValue3, true);
		float tiempoPulsacionDef = outValue3.getFloat();
		this.tiempoPulsacion = sharedPref.getFloat(tiempoPulsacionClave, tiempoPulsacionDef);
		//Acceso ratón
		String RatonClave = res.getString(R.string.pref_hab_acceso_raton);
		boolean RatonDef = res.getBoolean(R.bool.pref_hab_acceso_raton_def);
		this.habAccesoRaton = sharedPref.getBoolean(RatonClave, RatonDef);
		//Actualiza asociación de teclas del ratón
		String aRatonClave = res.getString(R.string.pref_act_barrido_raton);
		String aRatonDef = res.getString(R.string.pref_act_barrido_raton_def);
		String aRaton = sharedPref.getString(aRatonClave, aRatonDef);
		// A stored name outside BTN_IZQ, BTN_DER or BTN_CLQR makes valueOf throw.
		actBarridoRaton = BtnRaton.valueOf(aRaton);
		//Siguiente barrido en el botón del ratón
		String sRatonClave = res.getString(R.string.pref_sig_barrido_raton);
		String sRatonDef = res.getString(R.string.pref_sig_barrido_raton_def);
		String sRaton = sharedPref.getString(sRatonClave, sRatonDef);
		sigBarridoRaton = BtnRaton.valueOf(sRaton);
		//Acceso teclado
		String TecladoClave = res.getString(R.string.pref_hab_acceso_teclado);
		boolean TecladoDef = res.getBoolean(R.bool.pref_hab_acceso_teclado_def);
		this.habAccesoTeclado = sharedPref.getBoolean(TecladoClave, TecladoDef);
		//Actualiza asociación del teclado
		String aTecladoClave = res.getString(R.string.pref_act_barrido_teclado);
		int aTecladoDef = res.getInteger(R.integer.pref_act_barrido_teclado_def);
		// The key must hold an int. A value written as a string here would throw
		// ClassCastException.
		this.actBarridoTeclado = sharedPref.getInt(aTecladoClave, aTecladoDef);
		//Siguiente barrido en el teclado
		String sTeclaClave = res.getString(R.string.pref_sig_barrido_teclado);
		int sTecladoDef = res.getInteger(R.integer.pref_sig_barrido_teclado_def);
		this.sigBarridoTeclado = sharedPref.getInt(sTeclaClave, sTecladoDef);
		//Acceso Joystick
		String joyClave = res.getString(R.string.pref_hab_acceso_joy);
		boolean joyDef = res.getBoolean(R.bool.pref_hab_acceso_joy_def);
		this.habAccesoJoy = sharedPref.getBoolean(joyClave, joyDef);
		//Siguiente barrido en el Joystick
		String sJoyClave = res.getString(R.string.pref_sig_barrido_joy);
		String sJoyDef = res.getString(R.string.pref_sig_barrido_joy_def);
		String sJoy = sharedPref.getString(sJoyClave, sJoyDef);
		// The stored text must be numeric, or Integer.valueOf throws NumberFormatException.
		this.sigBarridoJoy = Integer.valueOf(sJoy);
		//Actualiza asociación del Joystick
		String aJoyClave = res.getString(R.string.pref_act_barrido_joy);
		String aJoyDef = res.getString(R.string.pref_act_barrido_joy_def);
		String aJoy = sharedPref.getString(aJoyClave, aJoyDef);
		this.actBarridoJoy = Integer.valueOf(aJoy);
		//Disponibildad de seguimiento de la mirada
		// Read under its own key, which no user file holds: cameraInit sets the flag when it finds
		// the tracker, so loading another user's file keeps the flag as it is.
		String MiradaClave = res.getString(R.string.pref_hay_disp_mirada);
		boolean MiradaDef = this.hayDispMirada;
		this.hayDispMirada = sharedPref.getBoolean(MiradaClave, MiradaDef);
		//Acceso con la mirada
		String AccesoMiradaClave = res.getString(R.string.pref_hab_acceso_mirada);
		boolean AccesoMiradaDef = res.getBoolean(R.bool.pref_hab_acceso_mirada_def);
		this.habAccesoMirada = sharedPref.getBoolean(AccesoMiradaClave, AccesoMiradaDef);
		//Tiempo de mirada
		String tiempoMiradaClave = res.getString(R.string.pref_tiempo_mirada);
		TypedValue outValue4 = new TypedValue();
		res.getValue(R.dimen.pref_tiempo_mirada_def, outValue4, true);
		float tiempoMiradaDef = outValue4.getFloat();
		this.tiempoMirada = sharedPref.getFloat(tiempoMiradaClave, tiempoMiradaDef);
		//Retardo de la mirada desde que se pulsa
		String retardoMiradaClave = res.getString(R.string.pref_retardo_mirada);
		TypedValue outValue5 = new TypedValue();
		res.getValue(R.dimen.pref_retardo_mirada_def, outValue5, true);
		float retardoMiradaDef = outValue5.getFloat();
		this.retardoMirada = sharedPref.getFloat(retardoMiradaClave, retardoMiradaDef);
		//Mostrar posición mirada
		String mostrarPosMiradaClave = res.getString(R.string.pref_mostrar_pos_mirada);
		boolean mostrarPosMiradaDef = res.getBoolean(R.bool.pref_mostrar_pos_mirada_def);
		this.mostrarPosMirada = sharedPref.getBoolean(mostrarPosMiradaClave, mostrarPosMiradaDef);
		//Tipo de Barrido
		String optBarridoClave = res.getString(R.string.pref_orden_barrido);
		String optBarridoDef = res.getString(R.string.pref_orden_barrido_def);
		String optBarrido = sharedPref.getString(optBarridoClave, optBarridoDef);
		// A stored name outside FILAS, COLUMNAS or CELDAS makes valueOf throw.
		this.miOrdenBarrido = OrdenBar.valueOf(optBarrido);
		//Dirección horizontal de barrido
		String dirHorBarClave = res.getString(R.string.pref_dir_hor_barrido);
		String dirHorBarDef = res.getString(R.string.pref_dir_hor_barrido_def);
		String dirHorBar = sharedPref.getString(dirHorBarClave, dirHorBarDef);
		this.dirHorBar = DirHorBar.valueOf(dirHorBar);
		//Dirección vertical de barrido
		String dirVerBarClave = res.getString(R.string.pref_dir_ver_barrido);
		String dirVerBarDef = res.getString(R.string.pref_dir_ver_barrido_def);
		String dirVerBar = sharedPref.getString(dirVerBarClave, dirVerBarDef);
		this.dirVerBar = DirVerBar.valueOf(dirVerBar);
		//Modo de barrido
		String modoBarridoClave = res.getString(R.string.pref_modo_barrido);
		String modoBarridoDef = res.getString(R.string.pref_modo_barrido_def);
		String modoBarrido = sharedPref.getString(modoBarridoClave, modoBarridoDef);
		this.modoBar = ModoBar.valueOf(modoBarrido);
		//Tiempo de barrido
		String tiempoBarridoClave = res.getString(R.string.pref_tiempo_bar_sec);
		TypedValue outValue6 = new TypedValue();
		res.getValue(R.dimen.pref_tiempo_bar_sec_def, outValue6, true);
		float tiempoBarridoDef = outValue6.getFloat();
		this.tiempoBarrido = sharedPref.getFloat(tiempoBarridoClave, tiempoBarridoDef);
		//Comenzar barrido automáticamente
		String BarrAutoClave = res.getString(R.string.pref_empezar_barrido_autom);
		boolean BarrAutoDef = res.getBoolean(R.bool.pref_empezar_barrido_autom_def);
		this.empezarBarAutom = sharedPref.getBoolean(BarrAutoClave, BarrAutoDef);
		//Número de ciclos
		String ciclosBarridoClave = res.getString(R.string.pref_ciclos_barrido);
		String ciclosBarridoDef = res.getString(R.string.pref_ciclos_barrido_def);
		String ciclosBarrido = sharedPref.getString(ciclosBarridoClave, ciclosBarridoDef);
		// The stored text must be numeric, because nothing here catches the parse error.
		this.maxCiclosBarrido = Integer.valueOf(ciclosBarrido);
		//Realimentación en el barrido
		String realimBarridoClave = res.getString(R.string.pref_realim_barrido);
		String realimBarridoDef = res.getString(R.string.pref_realim_barrido_def);
		String realimBarrido = sharedPref.getString(realimBarridoClave, realimBarridoDef);
		this.realimBar = RealimBar.valueOf(realimBarrido);
		//Tono de un barrido con realimentación
		String tonoBarridoClave = res.getString(R.string.pref_tono_realim_barrido);
		String tonoBarridoDef = res.getString(R.string.pref_tono_realim_barrido_def);
		String tonoBarrido = sharedPref.getString(tonoBarridoClave, tonoBarridoDef);
		this.tonoRealimBar = Uri.parse(tonoBarrido);
		//Grosor del borde de barrido
		String grosorBarridoClave = res.getString(R.string.pref_grosor_barrido);
		TypedValue outValue7 = new TypedValue();
		res.getValue(R.dimen.pref_grosor_barrido_def, outValue7, true);
		float grosorBarridoDef = outValue7.getFloat();
		// The stored float is truncated to an int width, so 3.5 becomes 3.
		this.grosorBarrido = (int) sharedPref.getFloat(grosorBarridoClave, grosorBarridoDef);
		//Color del borde de barrido
		String colorBarridoClave = res.getString(R.string.pref_color_barrido);
		String colorBarridoDef = res.getString(R.string.pref_color_barrido_def);
		String colorBarrido = sharedPref.getString(colorBarridoClave, colorBarridoDef);
		// A stored colour text that Color.parseColor does not accept throws
		// IllegalArgumentException.
		this.colorBarrido = Color.parseColor(colorBarrido);
		//Grosor del borde de activación
		String grosorActivacionClave = res.getString(R.string.pref_grosor_activacion);
		TypedValue outValue8 = new TypedValue();
		res.getValue(R.dimen.pref_grosor_activacion_def, outValue8, true);
		float grosorActivacionDef = outValue8.getFloat();
		this.grosorActivacion = (int) sharedPref.getFloat(grosorActivacionClave, grosorActivacionDef);
		//Color del borde de activación
		String colorActivacionClave = res.getString(R.string.pref_color_activacion);
		String colorActivacionDef = res.getString(R.string.pref_color_activacion_def);
		String colorActivacion = sharedPref.getString(colorActivacionClave, colorActivacionDef);
		this.colorActivacion = Color.parseColor(colorActivacion);
		//Carpeta musica
		String carpetaMusicaClave = res.getString(R.string.pref_nom_carpeta_musica);
		String carpetaMusicaDef = res.getString(R.string.pref_nom_carpeta_musica_def);
		carpetaMusica = sharedPref.getString(carpetaMusicaClave, carpetaMusicaDef);
		//Volumen música
		String volumenMusicaClave = res.getString(R.string.pref_volumen_musica);
		TypedValue outValue9 = new TypedValue();
		res.getValue(R.dimen.pref_volumen_musica_def, outValue9, true);
		float volumenMusicaDef = outValue9.getFloat();
		// The stored float volume is truncated to an int.
		volumenMusica = (int) sharedPref.getFloat(volumenMusicaClave, volumenMusicaDef);
		//Diccionario del usuario
		String diccionarioClave = res.getString(R.string.pref_diccionario_usuario);
		Set<String> conjuntoVacio = new HashSet<String>();
		// The set returned by getStringSet must not be modified, so it is copied. Later adds and
		// removals change only this in-memory copy.
		this.palDicUsuario = new HashSet<String>(sharedPref.getStringSet(diccionarioClave, conjuntoVacio));
		//Añadir palabras de las celdas de figura para el diccionario.
		String addPalabCeldPredClave = res.getString(R.string.pref_anadir_palab_celdas_pred);
		boolean addPalabCeldPredDef = res.getBoolean(R.bool.pref_anadir_palab_celdas_pred_def);
		this.anadirPalabCeldPred = sharedPref.getBoolean(addPalabCeldPredClave, addPalabCeldPredDef);
		//Formato de las palabras de las predicciones en el diccionario
		String formatoPredClave = res.getString(R.string.pref_formato_pred);
		String formatoPredDef = res.getString(R.string.pref_formato_pred_def);
		this.formatoPred = FormPred.valueOf(sharedPref.getString(formatoPredClave, formatoPredDef));
		//Notas del usuario
		String notasUsuarioClave = res.getString(R.string.pref_notas_usuario);
		// Copied for the same reason as the dictionary, so note edits never touch the set held by
		// SharedPreferences.
		this.notasUsuario = new HashSet<String>(sharedPref.getStringSet(notasUsuarioClave, conjuntoVacio));
	}
	
	/*
	 * Para obtener y establecer las preferencias
	 */
	
	/*
	 * Usuario
	 */
	public String getArchivoUsuario(){
		return archUsuario;
	}
	
	/**
	 * Only replaces the name in memory. It neither reloads nor saves the selection.
	 */
	public void setArchivoUsuario(String nuevoUsuario){
		archUsuario = nuevoUsuario;
	}
	
	/*
	 * Conexión a Internet
	 */
	
	public void setUsaProxy(boolean usaProxy){
		this.usaProxy = usaProxy;
	}
	
	public boolean getUsaProxy(){
		return this.usaProxy;
	}
	
	public void setIp(String ip){
		this.ip = ip;
	}
	
	public String getIp(){
		return this.ip;
	}
	
	public void setPuerto(int puerto){
		this.puerto = puerto;
	}
	
	public int getPuerto(){
		return this.puerto;
	}
	
	/*
	 * Idioma de la Aplicación
	 */
	
	public void setIdiomaApli(String idiomaString){
		// If the text does not give a locale, the configuration is left unchanged.
		Locale idioma = Utilidades.localeFromString(idiomaString);
		if (idioma != null) {
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = idioma;
			// updateConfiguration changes these Resources in place, so later getString calls
			// through res use the new language.
			res.updateConfiguration(conf, dm);	
		}
	}
	
	public Locale getIdiomaApli(){
		//Obtener el idioma de la localizacion de la aplicación
		Configuration config = res.getConfiguration();
		// Returns the locale of the current configuration, which setIdiomaApli may have changed.
		return config.locale;
	}
	
	//Actualiza el idioma de la aplicación y reinicia el activity para mostrarlo.
	public static void actualizaIdiomaApp(Activity act, String idioma) {
		// If the new locale equals the activity's current one, nothing happens. This keeps the
		// restart below from repeating.
		Locale nuevoIdioma = Utilidades.localeFromString(idioma);
		//Comprobar que el idioma es diferente al actual
		if (!nuevoIdioma.equals(act.getResources().getConfiguration().locale)){
			//Cargar el nuevo diccionario
			Principal.cargaDiccionario(nuevoIdioma);
			//Actualizar el idioma de la app del usuario
			Principal.misPreferencias.setIdiomaApli(idioma);
			//Lanzar el intent con el activity actualizado
			Intent actualIntent = act.getIntent();
			// Its own intent is started again, so the new instance builds its views with the new
			// locale; FORWARD_RESULT hands it the caller's request, so its result reaches the caller.
			act.startActivity(actualIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
			act.finish();
		}	
	}
	
	/*
	 * Tablero de inicio
	 */

	public void setLanzaTabInicio(boolean lanza){
		this.lanzaTabInicio = lanza;
	}
	
	public boolean getLanzaTabInicio(){
		return this.lanzaTabInicio;
	}
	
	public void setNomTableroInicio(String nombreArchivo){
		this.tableroInicio = nombreArchivo;
	}
	
	public String getNomTableroInicio(){
		return this.tableroInicio;
	}
	
	/*
	 * Control de Pantalla
	 */
	
	public void setPantallaCompleta(boolean pCompleta){
		this.pantallaCompleta = pCompleta;
	}
	
	public boolean getPantallaCompleta(){
		return this.pantallaCompleta;
	}
	
	public void setPantallaEncendida(boolean pEncendida){
		this.pantallaEncendida = pEncendida;
	}
	
	public boolean getPantallaEncendida(){
		return this.pantallaEncendida;
	}
	
	/*
	 * Bloqueo de botones y pantalla
	 */
	
	public void setBloqueoBotones(boolean bloqueoBotones){
		this.bloqueoBotones = bloqueoBotones;
	}
	
	public boolean getBloqueoBotones(){
		return this.bloqueoBotones;
	}
	
	public void setBloqueado(boolean bloqueado) {
		this.bloqueado = bloqueado;
	}

	public boolean getBloqueado() {
		return bloqueado;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
	
	/*
	 * Comunicación
	 */

	public void setModoCom(ModoCom nCom){
		this.miModoCom = nCom;
		// Direct mode forces the message to be read aloud. Leaving that mode later does not
		// restore the old leeMensaje value.
		if (nCom == ModoCom.DIRECTA){
			//En comunicación directa siempre se lee el mensaje
			leeMensaje = true;
		}
	}
	
	public ModoCom getModoCom(){
		return miModoCom;
	}
	
	public void setLeeMensaje(boolean lee){
		this.leeMensaje = lee;
	}
	
	public boolean getLeeMensaje(){
		return this.leeMensaje;
	}
	
	public void setLeePalabrasComp(boolean leePalComp){
		this.leePalabrasComp = leePalComp;
	}
	
	public boolean getLeePalabrasComp(){
		return this.leePalabrasComp;
	}
	
	public void setLeeBarra(boolean leeBarra){
		this.leeBarra = leeBarra;
	}
	
	public boolean getLeeBarra(){
		return this.leeBarra;
	}
	
	/*
	 * Verbos
	 */
	
	public void setConjugarVerbos(boolean conjugar){
		this.conjugarVerbos = conjugar;
	}
	
	public boolean getConjugarVerbos(){
		return this.conjugarVerbos;
	}
	
	public void setVolverAInfinitivo(boolean volver){
		this.volverAInfinitivo = volver;
	}
	
	public boolean getVolverAInfinitivo(){
		return this.volverAInfinitivo;
	}
	
	/*
	 * Voz
	 */

	public void setMotorTTS(String nMotor){
		this.motorTTS = nMotor;
	}
	
	public String getMotorTTS(){
		return this.motorTTS;
	}
	
	public void setIdiomaTTS(String nIdioma){
		this.idiomaTTS = nIdioma;
	}
	
	public String getIdiomaTTS(){
		return this.idiomaTTS;
	}

	public void setVozTTS(String nVozTTS){
		this.vozTTS = nVozTTS;
	}
	
	public String getVozTTS(){
		return this.vozTTS;
	}
	
	public void setVelocidadVoz(float nVelocidadVoz){
		this.velocidadVoz = nVelocidadVoz;
	}
	
	public float getVelocidadVoz(){
		return this.velocidadVoz;
	}
	
	public void setTonoVoz(float nTonoVoz){
		this.tonoVoz = nTonoVoz;
	}
	
	public float getTonoVoz(){
		return this.tonoVoz;
	}
	
	/*
	 * Métodos de Accesibilidad
	 */
	
	public ModoAcc getModoAcceso() {
		return this.modoAcceso;
	}

	public void setModoAcceso(ModoAcc modoAcceso) {
		this.modoAcceso = modoAcceso;
	}
	
	public boolean getActHabla(){
		return this.actHabla;
	}
	
	public void setActHabla(boolean actHabla){
		this.actHabla = actHabla;
	}
	
	public MultiplePulsacion getEvitarMultiplePulsacion() {
		return this.evitarPulsacionMult;
	}
	
	public void setEvitarMultiplePulsacion(MultiplePulsacion evitarMT) {
		this.evitarPulsacionMult = evitarMT;
	}
	
	public boolean getHabAccesoTactil(){
		return this.habAccesoTactil;
	}
	
	public void setHabAccesoTactil(boolean habAccesoT){
		this.habAccesoTactil = habAccesoT;
	}
	
	public void setTiempoPulsacion(float tiempoT){
		this.tiempoPulsacion = tiempoT;
	}
	
	public float getTiempoPulsacion(){
		return this.tiempoPulsacion;
	}
	
	public boolean getHabAccesoRaton(){
		return this.habAccesoRaton;
	}
	
	public void setHabAccesoRaton(boolean habAccesoR){
		this.habAccesoRaton = habAccesoR;
	}
	
	public BtnRaton getActBarridoRaton() {
		return this.actBarridoRaton;
	}

	public void setActBarridoRaton(BtnRaton actB) {
		this.actBarridoRaton = actB;
	}
	
	public BtnRaton getSigBarridoRaton() {
		return this.sigBarridoRaton;
	}

	public void setSigBarridoRaton(BtnRaton sigB) {
		this.sigBarridoRaton = sigB;
	}
	
	public boolean getHabAccesoTeclado(){
		return this.habAccesoTeclado;
	}
	
	public void setHabAccesoTeclado(boolean habAccesoT){
		this.habAccesoTeclado = habAccesoT;
	}

	public int getActBarridoTeclado() {
		return this.actBarridoTeclado;
	}

	public void setActBarridoTeclado(int actB) {
		this.actBarridoTeclado = actB;
	}
	
	public int getSigBarridoTeclado() {
		return this.sigBarridoTeclado;
	}

	public void setSigBarridoTeclado(int sigB) {
		this.sigBarridoTeclado = sigB;
	}
	
	public boolean getHabAccesoJoy(){
		return this.habAccesoJoy;
	}
	
	public void setHabAccesoJoy(boolean habAccesoJ){
		this.habAccesoJoy = habAccesoJ;
	}

	public int getActBarridoJoy() {
		return this.actBarridoJoy;
	}

	public void setActBarridoJoy(int actB) {
		this.actBarridoJoy = actB;
	}
	
	public int getSigBarridoJoy() {
		return this.sigBarridoJoy;
	}

	public void setSigBarridoJoy(int sigB) {
		this.sigBarridoJoy = sigB;
	}

	public boolean getHabAccesoMirada(){
		return this.habAccesoMirada;
	}

	public void setHabAccesoMirada(boolean habAccesoM){
		this.habAccesoMirada = habAccesoM;
	}
	
	public void setTiempoMirada(float tiempoM){
		this.tiempoMirada = tiempoM;
	}
	
	public float getTiempoMirada(){
		return tiempoMirada;
	}
	
	public void setRetardoMirada(float retardoM){
		retardoMirada = retardoM;
	}
	
	public float getRetardoMirada(){
		return retardoMirada;
	}
	
	public boolean getMostrarPosMirada(){
		return this.mostrarPosMirada;
	}
	
	public void setMostrarPosMirada(boolean mostrarPosM){
		this.mostrarPosMirada = mostrarPosM;
	}
	
	public boolean getHayDispMirada(){
		return this.hayDispMirada;
	}
	
	public void setHayDispMirada(boolean hayDispM){
		this.hayDispMirada = hayDispM;
	}
	
	public OrdenBar getOrdenBarrido() {
		return this.miOrdenBarrido;
	}

	public void setOrdenBarrido(OrdenBar nTipBar) {
		this.miOrdenBarrido = nTipBar;
	}
	
	public DirHorBar getDirHorBarrido() {
		return this.dirHorBar;
	}

	public void setDirHorBarrido(DirHorBar dirHorB) {
		this.dirHorBar = dirHorB;
	}
	
	public DirVerBar getDirVerBarrido() {
		return this.dirVerBar;
	}

	public void setDirVerBarrido(DirVerBar dirVerB) {
		this.dirVerBar = dirVerB;
	}
	
	public ModoBar getModoBarrido() {
		return this.modoBar;
	}

	public void setModoBarrido(ModoBar modoB) {
		this.modoBar = modoB;
	}
	
	public void setTiempoBarrido(float tiempoB) {
		this.tiempoBarrido = tiempoB;
	}

	public float getTiempoBarrido() {
		return this.tiempoBarrido;
	}
	
	public void setEmpezarBarridoAutom(boolean nEmpezarBAutom){
		this.empezarBarAutom = nEmpezarBAutom;
	}
	
	public boolean getEmpezarBarridoAutom(){
		return this.empezarBarAutom;
	}
	
	public int getMaxCiclosBarrido() {
		return this.maxCiclosBarrido;
	}
	
	public void setMaxCiclosBarrido(int maxCiclosB) {
		this.maxCiclosBarrido = maxCiclosB;
	}
	
	public RealimBar getRealimBarrido() {
		return this.realimBar;
	}

	public void setRealimBarrido(RealimBar realimB) {
		this.realimBar = realimB;
	}

	public Uri getTonoRealimBarrido() {
		return this.tonoRealimBar;
	}

	public void setTonoRealimBarrido(Uri tonoRealimB) {
		this.tonoRealimBar = tonoRealimB;
	}
	
	public int getGrosorBarrido() {
		return this.grosorBarrido;
	}

	public void setGrosorBarrido(int grosorBarrido) {
		this.grosorBarrido = grosorBarrido;
	}
	
	public int getColorBarrido() {
		return this.colorBarrido;
	}

	public void setColorBarrido(int colorBarrido) {
		this.colorBarrido = colorBarrido;
	}
	
	public int getGrosorActivacion() {
		return this.grosorActivacion;
	}

	public void setGrosorActivacion(int grosorActivacion) {
		this.grosorActivacion = grosorActivacion;
	}
	
	public int getColorActivacion() {
		return this.colorActivacion;
	}

	public void setColorActivacion(int colorActivacion) {
		this.colorActivacion = colorActivacion;
	}
	
	public String getNomCarpetaMusica() {
		return this.carpetaMusica;
	}
	
	public void setNomCarpetaMusica(String carpetaMusica) {
		this.carpetaMusica = carpetaMusica;
	}
	
	public int getVolumenMusica() {
		return this.volumenMusica;
	}
	
	public void setVolumenMusica(int volumenMusica) {
		this.volumenMusica = volumenMusica;
	}
	
	public ArrayList<String> getPalabDicUsuario(){
		// Returns a copy, so changing the list does not change the dictionary. The order is
		// whatever the HashSet gives.
		return new ArrayList<String>(palDicUsuario);
	}
	
	public void setPalabDicUsuario(ArrayList<String> palabras){
		// Duplicate words in the list collapse into one entry.
		palDicUsuario = new HashSet<String>(palabras);
	}
	
	public void addPalabDicUsuario(String palabra){
		// Adding a word already present has no effect.
		palDicUsuario.add(palabra);
	}
	
	public void borraPalabDicUsuario(String palabra){
		palDicUsuario.remove(palabra);
	}
	
	public boolean esPalabDiccionario(String palabra){
		return palDicUsuario.contains(palabra);
	}
	
	public boolean getAddPalabCeldPred(){
		return anadirPalabCeldPred;
	}
	
	public void setAddPalabCeldPred(boolean anadirPalCelP){
		anadirPalabCeldPred = anadirPalCelP;
	}
	
	public FormPred getFormatoPred(){
		return formatoPred;
	}
	
	public void setFormatoPred(FormPred nFormatoPred){
		formatoPred = nFormatoPred;
	}
	
	public ArrayList<String> getNotasUsuario(){
		return new ArrayList<String>(notasUsuario);
	}
	
	public void setNotasUsuario(ArrayList<String> notas){
		notasUsuario = new HashSet<String>(notas);
	}
	
	public void addNotaUsuario(String nota){
		notasUsuario.add(nota);
	}
	
	public void borraNotaUsuario(String nota){
		notasUsuario.remove(nota);
	}
	
	public void borraTodasNotasUsuario(){
		// Removing the set from itself empties it. It has the same effect as clear.
		notasUsuario.removeAll(notasUsuario);
	}
	
	public boolean getOrdenAlfab(){
		return ordenAlfab;
	}
	
	/**
	 * The only setter that saves its value. It writes to the default preferences, so the change
	 * applies to every user.
	 */
	public void setOrdenAlfab(Context contexto, boolean ordenAlfab){
		this.ordenAlfab = ordenAlfab;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(contexto);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(contexto.getString(R.string.pref_orden_alfab), ordenAlfab);
	    // commit writes synchronously before the method returns.
	    editor.commit();
	}
	
	/*
	 * MÉTODOS PARA AMBOS ESTABLECER Y ALMACENAR LAS PREFERENCIAS
	 */
	
	//Establece la velocidad de voz
	public void setVelocidadVoz(TextToSpeech tts, float nVelocidadVoz){
		// The rate is applied to the engine first and then stored. A null tts throws before the
		// field changes.
		tts.setSpeechRate(nVelocidadVoz);
		velocidadVoz = nVelocidadVoz;
	}
	
	//Establece el tono de voz
	public void setTonoVoz(TextToSpeech tts, float nTonoVoz){
		// The pitch is applied to the engine first and then stored. A null tts throws before the
		// field changes.
		tts.setPitch(nTonoVoz);
		tonoVoz = nTonoVoz;
	}
	
	//Establece el idioma de la voz sintética
	public boolean setIdiomaTTS(TextToSpeech tts, String idioma){
		// Returns true when the language cannot be used: either the text is empty or the resulting
		// voice is marked "notInstalled". When tts is null and the text is not empty, it returns
		// false and idiomaTTS keeps its old value.
		boolean impo = false;
		if (!idioma.equals("")){
			Locale nuevoIdioma = Utilidades.localeFromString(idioma);
			if (tts != null) {
				tts.setLanguage(nuevoIdioma);
				// getVoice and Voice features exist only from API 21, so on older devices the
				// installed check is skipped.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && tts.getVoice() != null) {
					for (String feature: tts.getVoice().getFeatures()) {
						if (feature.equalsIgnoreCase("notInstalled")) {
							impo = true;
							break;
						}
					}
				}
				//Guardar el Idioma
				idiomaTTS = idioma;
			}
		}else{
			impo = true;
		}
		return impo;
	}
	
	//Estable la voz de la síntesis de voz
	public boolean setVozTTS(TextToSpeech tts, Voice voz){
		// Only sets the voice on the engine. The vozTTS field is not updated here. Returns false
		// when tts or voz is null or the API is below 21, and true when the voice is marked
		// "notInstalled".
		boolean impo = false;
		if ((tts != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (voz != null)) {
			tts.setVoice(voz);
			for (String feature: voz.getFeatures()) {
				if (feature.equalsIgnoreCase("notInstalled")) {
					impo = true;
					break;
				}
			}
		}
		return impo;
	}
	
	//Obtener los motores de voz del dispositivo
	public List<TextToSpeech.EngineInfo> getMotoresTTS(){
		// Borrows the engine held by Principal.repMensajes. Returns null when there is no engine
		// yet.
		TextToSpeech tts = Principal.repMensajes.getTTS();
		if (tts != null) {
			return tts.getEngines();
		}
		return null;
	}
	
	/**
	 * Returns the static default captured by the last constructor call.
	 */
	public String getMotorTTSDefecto(){
		return TTSDefecto;
	}
}

package es.velrabex.verbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Fragment que contiene todas las opciones de configuración.
 */

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final int initialScaleFactor = 5;
    /**
     * Holds the engine created in iniciaListaIdiomasVoz; each call replaces it, and its onInit
     * callback reads this field, not a local.
     */
    private TextToSpeech ttsP;

    /**
     * Builds one settings page, chosen by the "claveFragment" argument. The arguments must contain
     * that key, or equals() is called on null. A key that matches none of these pages loads no
     * preferences here; the licence and help pages are built in onCreateView instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Carga los recursos definidos en los 'xml'...
        // ... y carga las preferencias
        Resources res = getResources();
        PreferenceManager pm = getPreferenceManager(); // Tiene las preferencias del usuario loginado (si lo hay)
        // This must run before any addPreferencesFromResource below. The added preferences read
        // and persist their values through this manager, so every page works on the logged-in
        // user's file rather than the default one.
        pm.setSharedPreferencesName(((SettingsActivity) getActivity()).getArchivoUsuario()); // Tiene el archivo con las preferencias del usuario loginado (si lo hay)
        Bundle args = getArguments();
        String keyFragment = args.getString("claveFragment");
        // Carga el 'layout' correspondiente
        if (keyFragment.equals(res.getString(R.string.pref_general_lay))) {
            // Every initializer below calls findPreference, so each must run after the page's XML
            // has been added. Otherwise the lookups return null.
            addPreferencesFromResource(R.layout.pref_general);
            // No funciona en API < 21. Lo desactiva, si es aplicable
            compruebaVersionBloqueo();
            inicializaUsuario();
            inicializaIdiomaApli();
            inicializaTableroInicio();
            inicializaConexion();

        } else if (keyFragment.equals(res.getString(R.string.pref_comunicacion_lay))) {
            // This order matters: llenaListaMotoresVoz sets the engine list's value, which
            // iniciaListaIdiomasVoz then reads to choose the engine whose languages it lists.
            addPreferencesFromResource(R.layout.pref_comunicacion);
            actualizaModoCom();
            llenaListaMotoresVoz();
            iniciaListaIdiomasVoz();
            iniciaListaVoces();
            actualizaVelocidadVoz();
            actualizaTonoVoz();

        } else if (keyFragment.equals(res.getString(R.string.pref_acceso_lay))) {
            addPreferencesFromResource(R.layout.pref_acceso);
            // Runs the access-mode and mouse, joystick and keyboard summaries first;
            // actualizaMirada then either fills in or removes the gaze category.
            actualizaPanelAcceso();
            actualizaEvitarMultiplePulsacion();
            actualizaMirada();

        } else if (keyFragment.equals(res.getString(R.string.pref_barrido_lay))) {
            addPreferencesFromResource(R.layout.pref_barrido);
            actualizaOrdenBarrido();
            actualizaDirHorBarrido();
            actualizaDirVerBarrido();
            actualizaModoBarrido();
            actualizaTiempoBarrido();
            actualizaCiclosBarrido();
            actualizaRealimBarrido();
            inicializaTonoRealBarrido();

        } else if (keyFragment.equals(res.getString(R.string.pref_aspecto_lay))) {
            addPreferencesFromResource(R.layout.pref_aspecto);
            actualizaGrosorBarrido();
            actualizaGrosorActivacion();

        } else if (keyFragment.equals(res.getString(R.string.pref_multimedia_lay))) {
            addPreferencesFromResource(R.layout.pref_multimedia);
            inicializaCarpetaMusica();
            actualizaVolumenMusica();

        } else if (keyFragment.equals(res.getString(R.string.pref_diccionario_lay))) {
            addPreferencesFromResource(R.layout.pref_diccionario);
            inicializaDiccionario();
            actualizaFormatoPred();

        } else if (keyFragment.equals(res.getString(R.string.pref_notas_lay))) {
            addPreferencesFromResource(R.layout.pref_notas);
            inicializaNotas();
        }
    }

    /**
     * The licence and help pages inflate their own layouts and bypass the preference list view.
     * Every other page uses the view from PreferenceFragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View returnView;
        Bundle args = getArguments();
        String keyFragment = args.getString("claveFragment");
        // Para cada 'Fragment' (página de preferencias), crea la 'View' que lo muestra
        if (keyFragment.equals(getResources().getString(R.string.pref_licencia_lay))) {
            final ScrollView sv_lic = (ScrollView) inflater.inflate(R.layout.pref_licencia, null);
            returnView = sv_lic;
            // Carga el nombre del usuario Google y lo muestra
            SharedPreferences settings = ((PreferenceActivity) getActivity()).getSharedPreferences(Utilidades.ARCH_PREF_LICENCIA, Context.MODE_PRIVATE);
            // The licence data lives in its own preferences file (Utilidades.ARCH_PREF_LICENCIA),
            // not the user's. An empty string is shown when no account has been stored.
            String usuario = settings.getString(getResources().getString(R.string.usuario), "");
            TextView tv_cuenta = ((TextView) sv_lic.findViewById(R.id.tv_cuenta));
            if (tv_cuenta != null) {
                tv_cuenta.setText(usuario);
            }
            // Genera y muestra el UID
            String uid = Licencia.generaUUID(getActivity());
            ((TextView) sv_lic.findViewById(R.id.tv_uid)).setText(uid);
            // Botón "Editar cuenta de Google" (abre el navegador con el enlace)
            Button btn_editar = ((Button) sv_lic.findViewById(R.id.btn_editar));
            btn_editar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.link_editar_cuenta)));
                    startActivity(intent);
                }
            });
            // Botón "Revocar licencia"
            Button btn_revocar = ((Button) sv_lic.findViewById(R.id.btn_revocar));
            btn_revocar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Revoca la licencia y obtiene respuesta
                    Licencia licencia = new Licencia();
                    licencia.revocaLicencia(getActivity());
                    // Define la acción a realizar
                    licencia.setOnLicenciaRevocadaListener(new Licencia.OnLicenciaRevocadaListener() {
                        @Override
                        public void onLicenciaRevocada(int revocadaOk) {
                            // Only the two error codes are treated as failure. Any other value
                            // counts as a successful revocation, which deletes the local licence
                            // file and records the state through SettingsActivity.
                            if (revocadaOk == Utilidades.ERROR_CONEX_INTERNET)
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.revocar_licencia_internet), Toast.LENGTH_SHORT).show();
                            else if (revocadaOk == Utilidades.ERROR_MAQUINA)
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.revocar_licencia_maquina), Toast.LENGTH_SHORT).show();
                            else {
                                // Revocada OK
                                // Avisa al usuario
                                Toast.makeText(getActivity(), getResources().getString(R.string.revocar_licencia_ok), Toast.LENGTH_SHORT).show();
                                // Borra el archivo de licencia obtenida
                                Licencia.borraArchivoLicencia(getActivity());
                                // Guarda el estado de revocada en las preferencias
                                ((SettingsActivity) getActivity()).revocar();
                            }
                        }
                    });
                }
            });

        } else if (keyFragment.equals(getResources().getString(R.string.pref_ayuda_lay))) {
            final ScrollView sv_ayuda = (ScrollView) inflater.inflate(R.layout.pref_ayuda, null);
            returnView = sv_ayuda;
            // Enlace al manual
            ((TextView) sv_ayuda.findViewById(R.id.tv_manual)).setMovementMethod(LinkMovementMethod.getInstance());
            // Versión
            TextView tv_ver = sv_ayuda.findViewById(R.id.tv_version);
            PackageInfo pinfo;
            String version = "";
            // If the package lookup fails, version stays empty and the version line shows no text.
            try {
                pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                version = getResources().getString(R.string.ayuda_version) + " " + pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            tv_ver.setText(version);
            // Dirección Web
            ((TextView) sv_ayuda.findViewById(R.id.tv_web)).setMovementMethod(LinkMovementMethod.getInstance());

        } else { // Resto de páginas de preferencias
            // The common path for all ordinary preference pages.
            returnView = super.onCreateView(inflater, container, savedInstanceState);
        }
        return returnView;
    }

    /**
     * Método llamado cuando una preferencia cambia.
     * Guarda la nueva preferencia.
     * Se llama a los métodos que hagan lo necesario (si fuera preciso) para actualizar la vista o para aplicar ese cambio.
     *
     * @param sp  El objeto que contiene las Preferencias
     * @param key La elemento (preferencia) que ha cambiado
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Mirrors each changed key into Principal.misPreferencias, which is what the rest of the
        // app reads. Keys not listed here are ignored. findPreference only sees this page, and the
        // keys that another page writes as defaults (General) reach this one too while it is still
        // resumed, hence the null checks. This listener is only registered between onResume and onPause.
        Resources res = getResources();
        // Para cada preferencia, se recupera su valor nuevo, y se guarda en "Principal.misPreferencias" (que es lo que realmente usa la aplicación). Algunas requieren ejecutar algún método para actualizar la vista o "poner en marcha" ese cambio
        if (key.equals(res.getString(R.string.pref_idioma_apli))) {
            actualizaIdiomaApli();

        } else if (key.equals(res.getString(R.string.pref_lanza_tablero_inicio))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            Principal.misPreferencias.setLanzaTabInicio(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_usa_proxy))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            Principal.misPreferencias.setUsaProxy(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_dir_ip))) {
            EditTextPreference pref = (EditTextPreference) findPreference(key);
            // An invalid address is replaced by an empty string. setText persists that value,
            // which fires this listener again for the same key.
            if (Utilidades.compruebaIpValida(pref.getText()))
                Principal.misPreferencias.setIp(pref.getText());
            else pref.setText("");

        } else if (key.equals(res.getString(R.string.pref_puerto))) {
            EditTextPreference pref = (EditTextPreference) findPreference(key);
            try {
                // Empty or non-numeric text is swallowed by the catch, and zero or negative
                // numbers are skipped. In both cases misPreferencias keeps the previous port while
                // the preference keeps whatever was typed.
                Integer puerto = Integer.parseInt(pref.getText());
                if (puerto > 0)
                    Principal.misPreferencias.setPuerto(puerto);
            } catch (Exception e) {
            }

        } else if (key.equals(res.getString(R.string.pref_pantalla_completa))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            if (pref != null)
                Principal.misPreferencias.setPantallaCompleta(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_pantalla_encendida))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            if (pref != null)
                Principal.misPreferencias.setPantallaEncendida(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_bloqueo_bot))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            if (pref != null)
                Principal.misPreferencias.setBloqueoBotones(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_bloqueado))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            if (pref != null)
                Principal.misPreferencias.setBloqueado(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_password))) {
            PasswordPreference pref = (PasswordPreference) findPreference(key);
            if (pref != null)
                Principal.misPreferencias.setPassword(pref.getText());

        } else if (key.equals(res.getString(R.string.pref_modo_com))) {
            actualizaModoCom();

        } else if (key.equals(res.getString(R.string.pref_leer_mensaje))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            Principal.misPreferencias.setLeeMensaje(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_leer_palabras_comp))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            Principal.misPreferencias.setLeePalabrasComp(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_leer_barra))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            Principal.misPreferencias.setLeeBarra(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_motores_voz))) {
            actualizaMotoresVoz();

        } else if (key.equals(res.getString(R.string.pref_idioma_tts))) {
            actualizaIdiomasVoz();

        } else if (key.equals(res.getString(R.string.pref_voz_tts))) {
            actualizaVoces();

        } else if (key.equals(res.getString(R.string.pref_velocidad_voz))) {
            actualizaVelocidadVoz();

        } else if (key.equals(res.getString(R.string.pref_tono_voz))) {
            actualizaTonoVoz();

        } else if (key.equals(res.getString(R.string.pref_conjugar_verbos))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            if (pref != null)
                Principal.misPreferencias.setConjugarVerbos(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_volver_infinitivo))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            Principal.misPreferencias.setVolverAInfinitivo(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_modo_acceso))) {
            actualizaModoAcceso();

        } else if (key.equals(res.getString(R.string.pref_no_activar_hablando))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            // The checkbox is stated in the negative, so it is stored inverted: checked means
            // setActHabla(false).
            if (pref != null)
                Principal.misPreferencias.setActHabla(!pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_evitar_multiple_pulsacion))) {
            actualizaEvitarMultiplePulsacion();

        } else if (key.equals(res.getString(R.string.pref_tiempo_pulsacion))) {
            actualizaTiempoPulsacion();

        } else if (key.equals(res.getString(R.string.pref_hab_acceso_tactil))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            if (pref != null)
                Principal.misPreferencias.setHabAccesoTactil(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_hab_acceso_raton))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            if (pref != null)
                Principal.misPreferencias.setHabAccesoRaton(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_act_barrido_raton))) {
            actualizaActBarridoRaton();

        } else if (key.equals(res.getString(R.string.pref_sig_barrido_raton))) {
            actualizaSigBarridoRaton();

        } else if (key.equals(res.getString(R.string.pref_hab_acceso_teclado))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            if (pref != null)
                Principal.misPreferencias.setHabAccesoTeclado(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_act_barrido_teclado))) {
            actualizaActBarridoTeclado();

        } else if (key.equals(res.getString(R.string.pref_sig_barrido_teclado))) {
            actualizaSigBarridoTeclado();

        } else if (key.equals(res.getString(R.string.pref_hab_acceso_joy))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            if (pref != null)
                Principal.misPreferencias.setHabAccesoJoy(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_act_barrido_joy))) {
            actualizaActBarridoJoy();

        } else if (key.equals(res.getString(R.string.pref_sig_barrido_joy))) {
            actualizaSigBarridoJoy();

        } else if (key.equals(res.getString(R.string.pref_hab_acceso_mirada))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            // A missing preference counts as disabled.
            boolean hab = pref != null && pref.isChecked();
            if (pref != null)
                Principal.misPreferencias.setHabAccesoMirada(hab);
            // Turning gaze access on also lifts any gaze pause. Turning it off leaves the pause
            // state as it is.
            if (hab) {
                Principal.setPausaMirada(false);
            }
        } else if (key.equals(res.getString(R.string.pref_tiempo_mirada))) {
            actualizaTiempoMirada();

        } else if (key.equals(res.getString(R.string.pref_retardo_mirada))) {
            actualizaRetardoMirada();

        } else if (key.equals(res.getString(R.string.pref_mostrar_pos_mirada))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            if (pref != null)
                Principal.misPreferencias.setMostrarPosMirada(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_orden_barrido))) {
            actualizaOrdenBarrido();

        } else if (key.equals(res.getString(R.string.pref_dir_hor_barrido))) {
            actualizaDirHorBarrido();

        } else if (key.equals(res.getString(R.string.pref_dir_ver_barrido))) {
            actualizaDirVerBarrido();

        } else if (key.equals(res.getString(R.string.pref_modo_barrido))) {
            actualizaModoBarrido();

        } else if (key.equals(res.getString(R.string.pref_tiempo_bar_sec))) {
            actualizaTiempoBarrido();

        } else if (key.equals(res.getString(R.string.pref_empezar_barrido_autom))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            if (pref != null)
                Principal.misPreferencias.setEmpezarBarridoAutom(pref.isChecked());

        } else if (key.equals(res.getString(R.string.pref_ciclos_barrido))) {
            actualizaCiclosBarrido();

        } else if (key.equals(res.getString(R.string.pref_realim_barrido))) {
            actualizaRealimBarrido();

        } else if (key.equals(res.getString(R.string.pref_color_barrido))) {
            actualizaColorBarrido();

        } else if (key.equals(res.getString(R.string.pref_grosor_barrido))) {
            actualizaGrosorBarrido();

        } else if (key.equals(res.getString(R.string.pref_color_activacion))) {
            actualizaColorActivacion();

        } else if (key.equals(res.getString(R.string.pref_grosor_activacion))) {
            actualizaGrosorActivacion();

        } else if (key.equals(res.getString(R.string.pref_volumen_musica))) {
            actualizaVolumenMusica();

        } else if (key.equals(res.getString(R.string.pref_diccionario_usuario))) {
            // El diccionario se guarda al completar su edición (ver 'inicializaDiccionario')

        } else if (key.equals(res.getString(R.string.pref_formato_pred))) {
            actualizaFormatoPred();

        } else if (key.equals(res.getString(R.string.pref_anadir_palab_celdas_pred))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            if (pref != null)
                Principal.misPreferencias.setAddPalabCeldPred(pref.isChecked());
        }
    }

    /**
     * Registers in onResume and unregisters in onPause as a pair. Edits made while the fragment is
     * paused are therefore not mirrored by onSharedPreferenceChanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 'Registra' el objeto que escucha cuando alguna preferencia cambie.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Deja de "escuchar" hasta nuevo aviso
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Coloca en el elemento <nombre> el usuario loginado
     */
    private void inicializaUsuario() {
        // The summary shows the name of the current user's preferences file. The picked user comes
        // back in onActivityResult under Principal.ACTIVITY_USUARIOS.
        Preference nombreUsuario = findPreference(getResources().getString(R.string.pref_nombre_usuario));
        nombreUsuario.setSummary(((SettingsActivity) getActivity()).getArchivoUsuario());
        nombreUsuario.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), Usuarios.class);
                startActivityForResult(intent, Principal.ACTIVITY_USUARIOS);
                return true;
            }
        });
    }

    /**
     * Pone en el 'summary' el idioma de la aplicación elegido
     */
    private void inicializaIdiomaApli() {
        ListPreference idiomaApli = (ListPreference) findPreference(getResources().getString(R.string.pref_idioma_apli));
        // getEntry returns null when the stored value is not among the entry values, which leaves
        // the summary blank.
        idiomaApli.setSummary(idiomaApli.getEntry());
    }

    /**
     * Actualiza el idioma elegido de la aplicación, según se haya cambiado
     */
    private void actualizaIdiomaApli() {
        ListPreference idiomaApli = (ListPreference) findPreference(getResources().getString(R.string.pref_idioma_apli));
        // Recupera el valor elegido en la lista
        String nuevoValor = idiomaApli.getValue().toString();
        // Guarda el nuevo idioma
        Preferencias.actualizaIdiomaApp(getActivity(), nuevoValor);
    }

    /**
     * Comprueba el nombre del tablero inicial (que carga la aplicación) preferido
     * y lo coloca como 'summary' de la preferencia
     */
    private void inicializaTableroInicio() {
        // A null or empty name shows the "no board selected" text. The board chosen in
        // AbrirArchivo is saved in onActivityResult under Principal.ACTIVITY_ABRIR_TABLERO.
        Preference tabInicio = findPreference(getResources().getString(R.string.pref_nom_tablero_inicio));
        String nombreTablero = Principal.misPreferencias.getNomTableroInicio();
        if (nombreTablero != null && !nombreTablero.equals("")) {
            tabInicio.setSummary(nombreTablero);
        } else
            tabInicio.setSummary(getResources().getString(R.string.tablero_no_seleccionado));
        tabInicio.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), AbrirArchivo.class);
                startActivityForResult(intent, Principal.ACTIVITY_ABRIR_TABLERO);
                return true;
            }
        });
    }

    /**
     * Pone el filtro para que se introduzcan bien los datos IP (porque automáticamente no
     * admite teclado numérico los editText dentro de preferencias)
     */
    private void inicializaConexion() {
        // Filtra el editText de las IPs (porque automáticamente no admite teclado numérico los editText dentro de preferencias)
        InputFilter[] filters = new InputFilter[1];
        // El 'filter' consiste en que si se introduce algún número
        // de los permitidos para IP, se mantiene el caracter y se
        // apunta la posición; si no se admite, se devuelve un "" y
        // se deja el que estaba.
        filters[0] = new InputFilter() {
            // Called for every edit of the IP text. Returning "" rejects the edit and keeps the
            // previous text; returning null accepts the source unchanged.
            @Override
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {
                // Pure deletions have end == start, skip every check, and are always accepted.
                if (end > start) {
                    String destTxt = dest.toString();
                    String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                    // IPs
                    if (!resultingTxt.matches("^\\d{1,3}(\\." + "(\\d{1,3}(\\." + "(\\d{1,3}(\\." + "(\\d{1,3})?)?)?)?)?)?")) {
                        return "";
                    } else {
                        // split drops trailing empty strings, so "192.168." yields ["192", "168"]
                        // and Integer.valueOf never receives an empty group.
                        String[] splits = resultingTxt.split("\\.");
                        for (int i = 0; i < splits.length; i++) {
                            // Each group must be at most 255. For example, "192.300" is rejected
                            // when its last digit is typed.
                            if (Integer.valueOf(splits[i]) > 255) {
                                return "";
                            }
                        }
                    }
                }
                return null;
            }
        };

        EditTextPreference dirIP = (EditTextPreference) findPreference(getResources().getString(R.string.pref_dir_ip));
        EditText et_ip = dirIP.getEditText();
        // Replaces any filters already on the EditText with this single one.
        et_ip.setFilters(filters);
    }

    /**
     * Si el aparato es < API21, deshabilita la preferencia de bloqueo de botones
     */
    private void compruebaVersionBloqueo() {
        // The button-lock option is greyed out on API levels below 21 (Lollipop). Its stored value
        // is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CheckBoxPreference bloqueaBotones = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_bloqueo_bot));
            bloqueaBotones.setEnabled(false);
        }
    }

    /**
     * Actualiza el 'summary' con el nuevo modo de comunicación
     * y habilita/deshabilita las opciones de lectura según el modo
     */
    private void actualizaModoCom() {
        // Actualiza la ventana y el 'summary' del modo de comunicación
        ListPreference modoCom = (ListPreference) findPreference(getResources().getString(R.string.pref_modo_com));
        // The list's value must be the exact name of a Preferencias.ModoCom constant, because
        // valueOf at the end throws IllegalArgumentException for any other string.
        modoCom.setSummary(modoCom.getEntry());
        // Recupera el modo
        String modo = modoCom.getValue().toString();
        // Opciones de lectura del mensaje y de la barra
        CheckBoxPreference leeMensaje = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_leer_mensaje));
        // leeMensaje's enabled state must be set before the check below, because that check reads
        // leeMensaje.isEnabled(). Reading a checkbox while the mode is direct therefore disables
        // word-by-word reading too.
        CheckBoxPreference leeBarra = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_leer_barra));
        // Si es comunicación directa
        if (modo.equals(getResources().getString(R.string.modo_directa))) {
            // No hay barra ni un elemento de la misma que leer
            leeMensaje.setEnabled(false);
            leeBarra.setEnabled(false);
        } else {
            leeMensaje.setEnabled(true);
            leeBarra.setEnabled(true);
        }
        // Habilita/deshabilita (si hay barra o no)...
        // Si se quiere leer palabra completa al vuelo
        CheckBoxPreference leePalabrasComp = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_leer_palabras_comp));
        // Reading whole words on the fly is only offered while message reading is both enabled and
        // checked.
        if (leeMensaje.isEnabled() && leeMensaje.isChecked()) {
            leePalabrasComp.setEnabled(true);
        } else leePalabrasComp.setEnabled(false);
        // Guarda el modo
        Principal.misPreferencias.setModoCom(Preferencias.ModoCom.valueOf(modo));
    }

    /**
     * Llena, con los motores de voz disponibles, la lista correspondiente en la
     * ventana de preferencias.
     */
    private void llenaListaMotoresVoz() {
        // Fills the engine list from the installed engines: labels become the entries, and package
        // names become the values.
        ListPreference lista = (ListPreference) findPreference(getResources().getString(R.string.pref_motores_voz));
        List<TextToSpeech.EngineInfo> motores = Principal.getMotoresTTS();
        // With no engine list the XML entries stay in place, and the summary is not touched.
        if (motores == null) return;
        String[] motoresStr = new String[motores.size()];
        String[] packageStr = new String[motores.size()];
        for (int i = 0; i < motores.size(); i++) {
            motoresStr[i] = motores.get(i).label;
            packageStr[i] = motores.get(i).name;
        }
        // Entries and values are parallel arrays, so index i of each refers to the same engine.
        lista.setEntries(motoresStr);
        lista.setEntryValues(packageStr);
        // Coloca la preferencia anterior
        if (lista.getValue() == null) {
            // Si la lista no tiene valor, coge el motor guardado en las preferencias
            lista.setValue(Principal.misPreferencias.getMotorTTS());
        }
        // getEntry is null when neither the persisted value nor the fallback from misPreferencias
        // matches an installed engine's package.
        CharSequence entry = lista.getEntry();
        if (entry == null || entry.equals(""))
            // y si no hay ninguna, pone un mensaje que lo aclare
            lista.setSummary(getResources().getString(R.string.motor_voz_no_seleccionado));
        else lista.setSummary(entry);
    }

    /**
     * Actualiza el motor de voz elegido, según se haya cambiado,
     * y luego actualiza la lista de voces disponibles ('Voice'), según
     * el motor seleccionado
     */
    private void actualizaMotoresVoz() {
        // Coge el motor seleccionado...
        ListPreference m = (ListPreference) findPreference(getResources().getString(R.string.pref_motores_voz));
        // ... lo muestra en el 'summary'...
        m.setSummary(m.getEntry());
        // ...y hace varias actualizaciones:
        String motor = m.getValue().toString();
        // 1: cuando se complete el motor, se actualizarán las listas de idiomas y voces
        Principal.repMensajes.setOnMotorTTSCompl(new ReproductorMensajes.OnMotorTTSComplListener() {
            // The listener is installed before actualizaMotorTTS is called, so it is already in
            // place when the engine reports completion.
            @Override
            public void onMotorTTSCompl(Set<Locale> dispo) {
                // cambiado carries the result of Principal.setIdiomaTTS. A true result is what
                // triggers the network toast below.
                boolean cambiado = false;
                // Si hay idiomas disponibles en el motor cargado (si no, no se hace nada)
                if (dispo != null) {
                    // Si el idioma guardado sigue siendo válido para ese motor
                    Locale idiomaG = Utilidades.localeFromString(Principal.misPreferencias.getIdiomaTTS());
                    // The language fallback order is: the saved TTS language, then the system
                    // locale, then the language Principal currently reports. The first one the new
                    // engine offers is used.
                    if (dispo.contains(idiomaG)) {
                        cambiado = Principal.setIdiomaTTS(Utilidades.localeToString(idiomaG));
                    } else {
                        // si no, el de sistema
                        Locale idiomaS = getResources().getConfiguration().locale;
                        // getConfiguration().locale is the device's current UI locale.
                        if (dispo.contains(idiomaS))
                            cambiado = Principal.setIdiomaTTS(Utilidades.localeToString(idiomaS));
                        else {
                            cambiado = Principal.setIdiomaTTS(Utilidades.localeToString(Principal.getIdiomaTTS()));
                        }
                    }
                    // Actualiza las listas
                    iniciaListaIdiomasVoz();
                    iniciaListaVoces();
                }
                // Runs even when dispo is null; in that case cambiado stays false and no toast is
                // shown.
                if (cambiado) {
                    Toast toast = Toast.makeText(getActivity(), "Esta voz necesita internet para funcionar", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
        // 2: se establece el motor
        Principal.actualizaMotorTTS(motor);
    }

    /**
     * Recoge los idiomas disponibles, y los vuelca a la lista de la vista<br>
     * Se le da el motor actual, para cargar los idiomas disponibles
     */
    private void iniciaListaIdiomasVoz() {
        // Reads the engine package chosen in the engine list; a null value is passed to
        // TextToSpeech as is.
        ListPreference m = (ListPreference) findPreference(getResources().getString(R.string.pref_motores_voz));
        String motor = m.getValue();
        // Crea un motor de TTS con el motor TTS elegido
        ttsP = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // onInit can run before the constructor's result is assigned to ttsP; in that case
                // nothing is filled.
                if (ttsP == null) return;
                Set<Locale> dispolocale;
                // getAvailableLanguages exists from API 21. Older devices fall back to
                // getLanguages, which is built from the JVM's locales, not from the engine.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dispolocale = ttsP.getAvailableLanguages();
                else
                    dispolocale = getLanguages();
                if (dispolocale == null) return;
                // Llena la lista con los locales disponibles, seleccionando el idioma guardado
                Locale idiomaG = Utilidades.localeFromString(Principal.misPreferencias.getIdiomaTTS());
                // The saved TTS language is passed so the rebuilt list can keep it selected.
                llenaListaIdiomasVoz(idiomaG, dispolocale);
            }
        }, motor);
    }

    /**
     * Coloca con una lista dada de idiomas disponibles
     *
     * @param idiomaSeleccionado El idioma de la voz que se seleccionará
     * @param esteIdioma         Una lista contiene todos los idiomas disponibles para las voces/locutores seleccionados por el usuario
     */
    private void llenaListaIdiomasVoz(Locale idiomaSeleccionado, List<Locale> esteIdioma) {
        // This overload sorts the caller's list in place; the Set overload below works on a copy
        // instead.
        ListPreference lista = (ListPreference) findPreference(getResources().getString(R.string.pref_idioma_tts));
        final ArrayList<String> entradas = new ArrayList<String>();
        ArrayList<String> valores = new ArrayList<String>();
        final Locale idiomaApp = Principal.misPreferencias.getIdiomaApli();
        boolean existeIS = false;
        // Guarda el seleccionado
        String valorIdioma = Utilidades.localeToString(idiomaSeleccionado);
        // Ordena la lista
        Collections.sort(esteIdioma, new Comparator<Locale>() {
            @Override
            public int compare(Locale lhs, Locale rhs) {
                // The sort is by display name in the app language, ignoring case. For example,
                // with Spanish as the app language, "alemán (Alemania)" comes before "español
                // (España)".
                return lhs.getDisplayName(idiomaApp).compareToIgnoreCase(rhs.getDisplayName(idiomaApp));
            }
        });
        for (Locale l : esteIdioma) {
            // Locales without a country are left out, so a bare language such as "en" never
            // appears as an option.
            if (!l.getCountry().equals("")) { // Se selecciona aquellos idiomas que tienen país
                entradas.add(l.getDisplayName(idiomaApp));
                String idiomaStr = Utilidades.localeToString(l);
                valores.add(idiomaStr);
                // Comprueba si el idioma seleccionado está en la lista de 'esteIdioma'
                if (idiomaStr.equalsIgnoreCase(valorIdioma)) {
                    // The selected language is matched against the values ignoring case.
                    existeIS = true;
                }
            }
        }
        // Entries hold display names and values hold localeToString strings; the two lists are
        // built in step.
        lista.setEntries(entradas.toArray(new String[entradas.size()]));
        lista.setEntryValues(valores.toArray(new String[entradas.size()]));
        // Falls back to the app language only when the selected language is not in the list and no
        // voice is saved either. A saved voice means the language is meant to be empty.
        if (!existeIS || idiomaSeleccionado == null || idiomaSeleccionado.equals("")) {
            if (Principal.misPreferencias.getVozTTS() == null || Principal.misPreferencias.getVozTTS().equals(""))
                valorIdioma = Utilidades.localeToString(idiomaApp); // Sin selección válida, usa el idioma de la aplicación...
        }
        // The value is set first; any exception from either call is printed and ignored. The
        // summary always shows idiomaSeleccionado, even when the value fell back to the app
        // language.
        try {
            lista.setValue(valorIdioma);
            lista.setSummary(idiomaSeleccionado.getDisplayName(idiomaApp)); // ... y muestra el seleccionado en el 'summary'
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Coloca con una lista dada de idiomas disponibles
     *
     * @param idiomaSeleccionado El idioma de la voz que se seleccionará
     * @param esteIdioma         Una lista contiene todos los idiomas disponibles para las voces/locutores seleccionados por el usuario
     */
    private void llenaListaIdiomasVoz(Locale idiomaSeleccionado, Set<Locale> esteIdioma) {
        // The same as the List overload, except the input set is copied into a list before
        // sorting.
        ListPreference lista = (ListPreference) findPreference(getResources().getString(R.string.pref_idioma_tts));
        final ArrayList<String> entradas = new ArrayList<String>();
        ArrayList<String> valores = new ArrayList<String>();
        final Locale idiomaApp = Principal.misPreferencias.getIdiomaApli();
        boolean existeIS = false;
        // Guarda el seleccionado
        String valorIdioma = Utilidades.localeToString(idiomaSeleccionado);
        // Ordena la lista
        List<Locale> esteIdiomaL = new ArrayList(esteIdioma);
        // The sort is by display name in the app language, ignoring case, as in the List overload.
        Collections.sort(esteIdiomaL, new Comparator<Locale>() {
            @Override
            public int compare(Locale lhs, Locale rhs) {
                return lhs.getDisplayName(idiomaApp).compareToIgnoreCase(rhs.getDisplayName(idiomaApp));
            }
        });
        for (Locale l : esteIdiomaL) {
            if (!l.getCountry().equals("")) { // Se selecciona aquellos idiomas que tienen país
                entradas.add(l.getDisplayName(idiomaApp));
                String idiomaStr = Utilidades.localeToString(l);
                valores.add(idiomaStr);
                // Comprueba si el idioma seleccionado está en la lista de 'esteIdioma'
                if (idiomaStr.equalsIgnoreCase(valorIdioma)) {
                    existeIS = true;
                }
            }
        }
        lista.setEntries(entradas.toArray(new String[entradas.size()]));
        lista.setEntryValues(valores.toArray(new String[entradas.size()]));
        // Falls back to the app language only when no valid selection exists and no voice is
        // saved.
        if (!existeIS || idiomaSeleccionado == null || idiomaSeleccionado.equals("")) {
            if (Principal.misPreferencias.getVozTTS() == null || Principal.misPreferencias.getVozTTS().equals(""))
                valorIdioma = Utilidades.localeToString(idiomaApp); // Sin selección válida, usa el idioma de la aplicación...
        }
        // The value is set first; exceptions are printed and ignored. The summary shows
        // idiomaSeleccionado, not valorIdioma.
        try {
            lista.setValue(valorIdioma);
            lista.setSummary(idiomaSeleccionado.getDisplayName(idiomaApp)); // ... y muestra el seleccionado en el 'summary'
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Coloca el idioma que se quiere como predefinido, deselecciona la voz
     * (avisando para que se conecte a internet, si es preciso), y muestra
     * el idioma en el 'summary' de la preferencia.
     */
    private void actualizaIdiomasVoz() {
        // Lo muestra en el 'summary'...
        ListPreference l = (ListPreference) findPreference(getResources().getString(R.string.pref_idioma_tts));
        // Language and voice are mutually exclusive. Choosing a language clears the voice here,
        // and actualizaVoces does the reverse.
        CharSequence entry = l.getEntry();
        l.setSummary(entry);
        boolean wifi = false;
        if (entry != null) {
            // ...y hace varias actualizaciones:
            // 1: se establece el idioma
            String elIdioma = l.getValue();
            // The boolean returned by setIdiomaTTS decides whether the connection warning below
            // may be shown.
            wifi = Principal.setIdiomaTTS(elIdioma);
            // 2: se borra la voz guardada
            Principal.misPreferencias.setVozTTS("");
            // 3
            ListPreference lv = (ListPreference) findPreference(getResources().getString(R.string.pref_voz_tts));
            // Persisting "" fires the listener for the voice key. No voice entry has the value "",
            // so actualizaVoces sees a null entry and only blanks its summary, which avoids a loop
            // between the two lists.
            lv.setValue(""); // El seleccionado vuelve al no seleccionado
        }
        // Aviso para que se conecte a la wifi, si es preciso
        if (wifi && Utilidades.noConectada(getActivity())) {
            // The dialog appears only when setIdiomaTTS returned true and the device has no
            // connection.
            Utilidades.dialogoAvisoVoz(getActivity());
        }
    }

    /**
     * Recoge las voces del motor actual y llena la lista con las instaladas que no requieren conexión
     */
    private void iniciaListaVoces() {
        // A null set clears the voice list to empty arrays and leaves its summary untouched.
        Set<Voice> voicesSet = Principal.getVocesTTS();
        if (voicesSet == null) {
            // Sin voces disponibles
            ListPreference lista = (ListPreference) findPreference(getResources().getString(R.string.pref_voz_tts));
            lista.setEntries(new String[0]);
            lista.setEntryValues(new String[0]);
            return;
        }
        Set<Voice> allVoices = new HashSet<Voice>();
        // Filtra las voces que sean "online-obligatorio" y las que no esten disponibles en el momento
        for (Voice v : voicesSet) {
            // Voices that always need the network are excluded.
            if (!v.isNetworkConnectionRequired()) {
                boolean enc = false;
                // Voices flagged "notInstalled" (the match ignores case) are excluded, since their
                // data is not on the device.
                for (String feat : v.getFeatures()) {
                    if (feat.equalsIgnoreCase("notInstalled")) {
                        enc = true;
                        break;
                    }
                }
                if (!enc) allVoices.add(v);
            }
        }
        llenaListaVoces(allVoices);
    }

    /**
     * Coloca con una lista dada de voces disponibles
     *
     * @param voices Un 'set' cuyos elementos (no ordenados) son las voces ('Voice'); cada uno de
     *               ellos tiene un nombre de mujer/hombre, el idioma, etc
     */
    private void llenaListaVoces(Set<Voice> voices) {
        // Fills the voice list from the filtered set; an empty set yields an empty list.
        ListPreference lista = (ListPreference) findPreference(getResources().getString(R.string.pref_voz_tts));
        final ArrayList<String> entradas = new ArrayList<String>();
        ArrayList<String> valores = new ArrayList<String>();
        // Ordena la lista
        List<Voice> voicesList = new ArrayList<Voice>(voices);
        // The sort is by voice name, ignoring case, so the order is stable across calls even
        // though the input is an unordered set.
        Collections.sort(voicesList, new Comparator<Voice>() {
            @Override
            public int compare(Voice voice1, Voice voice2) {
                return voice1.getName().compareToIgnoreCase(voice2.getName());
            }
        });
        for (Voice v : voicesList) {
            // Each entry shows "<locale display name> - (<voice name>)". The value is the
            // voiceToString form that stringToVoice reads back.
            entradas.add(v.getLocale().getDisplayName() + " - (" + v.getName() + ")");
            valores.add(Utilidades.voiceToString(v));
        }
        lista.setEntries(entradas.toArray(new String[entradas.size()]));
        lista.setEntryValues(valores.toArray(new String[valores.size()]));
        // Coloca la preferencia anterior
        // ... si hay una voz guardada y no hay idioma guardado
        String laVoz = Principal.misPreferencias.getVozTTS();
        String elIdioma = Principal.misPreferencias.getIdiomaTTS();
        // The saved voice is reselected only when a voice is saved and no language is ("", null
        // and "und" all count as unset). This matches the exclusivity kept by actualizaIdiomasVoz
        // and actualizaVoces.
        if (laVoz != null && !laVoz.equals("") && !laVoz.equals("und") &&
                (elIdioma == null || elIdioma.equals("") || elIdioma.equals("und"))) {
            // If the saved string no longer parses into a Voice, nothing is selected and the
            // summary is left as it was.
            Voice voz = Utilidades.stringToVoice(laVoz);
            if (voz != null) {
                try {
                    lista.setValue(laVoz);
                    lista.setSummary(voz.getLocale().getDisplayName() + " - (" + voz.getName() + ")");
                } catch (Exception e) {
                    lista.setSummary("");
                }
            }
        }
    }

    /**
     * Coloca la voz que se quiere y deselecciona el idioma.
     * Coge el nombre para colocarlo en el 'summary' de la preferencia
     */
    private void actualizaVoces() {
        // Lo muestra en el 'summary'...
        ListPreference v = (ListPreference) findPreference(getResources().getString(R.string.pref_voz_tts));
        // The mirror of actualizaIdiomasVoz: choosing a voice clears the saved language.
        CharSequence entry = v.getEntry();
        v.setSummary(entry);
        boolean wifi;
        if (entry != null) {
            // ...y hace varias actualizaciones:
            // 1: se establece la voz
            String valorVoz = v.getValue();
            // An unparseable value changes nothing; the language remains set.
            Voice laVoz = Utilidades.stringToVoice(valorVoz);
            if (laVoz != null) {
                wifi = Principal.setVozTTS(laVoz);
                // 2: se borra el idioma guardado
                Principal.misPreferencias.setIdiomaTTS("");
                // 3
                ListPreference li = (ListPreference) findPreference(getResources().getString(R.string.pref_idioma_tts));
                // Persisting "" fires the language-key listener. With no entry whose value is "",
                // actualizaIdiomasVoz only blanks its summary.
                li.setValue(""); // El seleccionado vuelve al no seleccionado
                // Aviso para que se conecte a la wifi, si es preciso
                if (wifi && Utilidades.noConectada(getActivity())) {
                    Utilidades.dialogoAvisoVoz(getActivity());
                }
            }
        }
    }

    /**
     * Guarda la velocidad de la voz
     */
    private void actualizaVelocidadVoz() {
        // Coge el valor indicado
        SeekBarPreference p = (SeekBarPreference) findPreference(getResources().getString(R.string.pref_velocidad_voz));
        // The slider's value is stored both in misPreferencias and applied to the live speech
        // engine.
        float velocidad = p.getValue();
        // Lo guarda
        Principal.misPreferencias.setVelocidadVoz(velocidad);
        Principal.setVelocidadVoz(velocidad);
    }

    /**
     * Coge el valor indicado y lo guarda
     */
    private void actualizaTonoVoz() {
        // Coge el valor indicado
        SeekBarPreference p = (SeekBarPreference) findPreference(getResources().getString(R.string.pref_tono_voz));
        // The same two-step store as the speed: once in misPreferencias and once on the live
        // engine.
        float tono = p.getValue();
        // Lo guarda
        Principal.misPreferencias.setTonoVoz(tono);
        Principal.setTonoVoz(tono);
    }

    /**
     * Actualiza y muestra el panel de acceso (si fuera preciso)
     */
    private void actualizaPanelAcceso() {
        // Refreshes the summary and stored value of every access option when the page loads.
        actualizaModoAcceso();
        actualizaActBarridoRaton();
        actualizaSigBarridoRaton();
        actualizaActBarridoJoy();
        actualizaSigBarridoJoy();
        actualizaActBarridoTeclado();
        actualizaSigBarridoTeclado();
    }

    /**
     * Guarda el nuevo modo de acceso
     */
    private void actualizaModoAcceso() {
        // Actualiza la ventana y el 'summary' del modo de acceso
        ListPreference modoAcceso = (ListPreference) findPreference(getResources().getString(R.string.pref_modo_acceso));
        // The value must be a Preferencias.ModoAcc constant name, or valueOf throws.
        modoAcceso.setSummary(modoAcceso.getEntry());
        // Recupera el modo
        String modo = modoAcceso.getValue().toString();
        // Guarda el modo
        Principal.misPreferencias.setModoAcceso(Preferencias.ModoAcc.valueOf(modo));
    }

    /**
     * Guarda el cambio de evitar la múltiple pulsación
     */
    private void actualizaEvitarMultiplePulsacion() {
        // Actualiza la ventana y el 'summary' de evitar la múltiple pulsación
        ListPreference pref = (ListPreference) findPreference(getResources().getString(R.string.pref_evitar_multiple_pulsacion));
        // The value must be a Preferencias.MultiplePulsacion constant name.
        pref.setSummary(pref.getEntry());
        // Recupera el modo
        String modo = pref.getValue().toString();
        // Guarda el modo
        Principal.misPreferencias.setEvitarMultiplePulsacion(Preferencias.MultiplePulsacion.valueOf(modo));
        // Habilita/Desactiva...
        SeekBarPreference tiempoPulsacion = (SeekBarPreference) findPreference(getResources().getString(R.string.pref_tiempo_pulsacion));
        // The press-time slider is enabled for every mode except the one equal to the
        // evitar_multiple_pulsacion_no string.
        if (modo.equals(getResources().getString(R.string.evitar_multiple_pulsacion_no))) {
            tiempoPulsacion.setEnabled(false);
        } else tiempoPulsacion.setEnabled(true);
    }

    /**
     * Ejecuta estas métodos si hay dispositivo ocular
     */
    private void actualizaMirada() {
        // With no gaze device the gaze category is removed from the screen. Its keys are then
        // never found, which is why the gaze branches in onSharedPreferenceChanged check for null.
        if (Principal.misPreferencias.getHayDispMirada()) {
            actualizaTiempoPulsacion();
            actualizaTiempoMirada();
            actualizaRetardoMirada();
            inicializaCalibracion();
        } else {
            PreferenceScreen ps = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_acceso_screen));
            PreferenceCategory catMirada = (PreferenceCategory) findPreference(getResources().getString(R.string.pref_acceso_mirada_cat));
            // The null check allows this to run when the category has already been removed.
            if (catMirada != null) ps.removePreference(catMirada);
        }
    }

    /**
     * Guarda el cambio de tiempo de pulsación
     */
    private void actualizaTiempoPulsacion() {
        // Coge el valor indicado
        SeekBarPreference p = (SeekBarPreference) findPreference(getResources().getString(R.string.pref_tiempo_pulsacion));
        // The value is only stored; nothing live is updated here.
        float tiempo = p.getValue();
        // Lo guarda
        Principal.misPreferencias.setTiempoPulsacion(tiempo);
    }

    /**
     * Actualiza el botón del ratón que activa en el barrido
     */
    private void actualizaActBarridoRaton() {
        // Actualiza la ventana y el 'summary' del mensaje
        ListPreference pref = (ListPreference) findPreference(getResources().getString(R.string.pref_act_barrido_raton));
        // The value must be a Preferencias.BtnRaton constant name, or valueOf throws.
        pref.setSummary(pref.getEntry());
        // Recupera el modo
        String modo = pref.getValue().toString();
        // Guarda el modo
        Principal.misPreferencias.setActBarridoRaton(Preferencias.BtnRaton.valueOf(modo));
    }

    /**
     * Actualiza el botón del ratón que activa el siguiente en el barrido
     */
    private void actualizaSigBarridoRaton() {
        // Actualiza la ventana y el 'summary' del mensaje
        ListPreference pref = (ListPreference) findPreference(getResources().getString(R.string.pref_sig_barrido_raton));
        pref.setSummary(pref.getEntry());
        // Recupera el modo
        String modo = pref.getValue().toString();
        // Guarda el modo
        Principal.misPreferencias.setSigBarridoRaton(Preferencias.BtnRaton.valueOf(modo));
    }

    /**
     * Actualiza el botón del teclado que activará, a la hora de lanzar el barrido
     */
    private void actualizaActBarridoTeclado() {
        // Actualiza la ventana y el 'summary' del mensaje
        ScanPreference pref = (ScanPreference) findPreference(getResources().getString(R.string.pref_act_barrido_teclado));
        // The stored int is treated as a key code by KeyEvent.keyCodeToString. For example, 66
        // gives "KEYCODE_ENTER".
        int scanCode = pref.getValue(); // Recoge el scancode guardado
        String keyStr = KeyEvent.keyCodeToString(scanCode);
        // A string resource with exactly that name, such as R.string.KEYCODE_ENTER, supplies the
        // label. If none exists, getIdentifier returns 0 and the KEYCODE_UNKNOWN text is used.
        int id = getResources().getIdentifier(keyStr, "string", getActivity().getPackageName());
        pref.setSummary(getResources().getString(R.string.tecla,
                id != 0 ? getResources().getString(id) : getResources().getString(R.string.KEYCODE_UNKNOWN)));
        // Guarda el 'scancode'
        Principal.misPreferencias.setActBarridoTeclado(scanCode);
    }

    /**
     * Actualiza el botón del teclado que activará el siguiente en el barrido
     */
    private void actualizaSigBarridoTeclado() {
        // Actualiza la ventana y el 'summary' del mensaje
        ScanPreference pref = (ScanPreference) findPreference(getResources().getString(R.string.pref_sig_barrido_teclado));
        // Same key code and resource lookup as actualizaActBarridoTeclado.
        int scanCode = pref.getValue(); // Recoge el scancode guardado
        String keyStr = KeyEvent.keyCodeToString(scanCode);
        int id = getResources().getIdentifier(keyStr, "string", getActivity().getPackageName());
        pref.setSummary(getResources().getString(R.string.tecla,
                id != 0 ? getResources().getString(id) : getResources().getString(R.string.KEYCODE_UNKNOWN)));
        // Guarda el 'scancode'
        Principal.misPreferencias.setSigBarridoTeclado(scanCode);
    }

    /**
     * Actualiza el botón del joystick que activa en el barrido
     */
    private void actualizaActBarridoJoy() {
        // Actualiza la ventana y el 'summary' del mensaje
        ListPreference pref = (ListPreference) findPreference(getResources().getString(R.string.pref_act_barrido_joy));
        // The joystick button values must be integer strings, because Integer.valueOf throws
        // NumberFormatException otherwise.
        pref.setSummary(pref.getEntry());
        // Recupera el modo
        String modo = pref.getValue().toString();
        // Guarda el modo
        Principal.misPreferencias.setActBarridoJoy(Integer.valueOf(modo));
    }

    /**
     * Actualiza el botón del joystick que activa el siguiente en el barrido
     */
    private void actualizaSigBarridoJoy() {
        // Actualiza la ventana y el 'summary' del mensaje
        ListPreference pref = (ListPreference) findPreference(getResources().getString(R.string.pref_sig_barrido_joy));
        // Same integer-string rule as actualizaActBarridoJoy.
        pref.setSummary(pref.getEntry());
        // Recupera el modo
        String modo = pref.getValue().toString();
        // Guarda el modo
        Principal.misPreferencias.setSigBarridoJoy(Integer.valueOf(modo));
    }

    /**
     * Guarda el cambio de tiempo de detención de mirada
     */
    private void actualizaTiempoMirada() {
        // Coge el valor indicado
        SeekBarPreference p = (SeekBarPreference) findPreference(getResources().getString(R.string.pref_tiempo_mirada));
        float tiempo = p.getValue();
        // Lo guarda
        Principal.misPreferencias.setTiempoMirada(tiempo);
        // Also updates the live gaze object, so the change applies without reloading.
        Principal.getMirada().setTiempoMirada(tiempo);
    }

    /**
     * Guarda el cambio del retardo de mirada
     */
    private void actualizaRetardoMirada() {
        // Coge el valor indicado
        SeekBarPreference p = (SeekBarPreference) findPreference(getResources().getString(R.string.pref_retardo_mirada));
        float retardo = p.getValue();
        // Lo guarda
        Principal.misPreferencias.setRetardoMirada(retardo);
        // Also updates the live gaze object, as in actualizaTiempoMirada.
        Principal.getMirada().setRetardoMirada(retardo);
    }

    /**
     * Guarda el nuevo orden en el que debe barrerse el tablero
     */
    private void actualizaOrdenBarrido() {
        // Actualiza la ventana y el 'summary' del orden del barrido
        ListPreference ordenBarrido = (ListPreference) findPreference(getResources().getString(R.string.pref_orden_barrido));
        // The value must be a Preferencias.OrdenBar constant name.
        ordenBarrido.setSummary(ordenBarrido.getEntry());
        // Recupera el orden
        String orden = ordenBarrido.getValue().toString();
        // Guarda el orden
        Principal.misPreferencias.setOrdenBarrido(Preferencias.OrdenBar.valueOf(orden));
    }

    /**
     * Guarda la nueva dirección (horizontal) en la que se debe barrer
     */
    private void actualizaDirHorBarrido() {
        // Actualiza la ventana y el 'summary' de la dirección horizontal del barrido
        ListPreference dirHorBarrido = (ListPreference) findPreference(getResources().getString(R.string.pref_dir_hor_barrido));
        // The value must be a Preferencias.DirHorBar constant name.
        dirHorBarrido.setSummary(dirHorBarrido.getEntry());
        // Recupera la dirección
        String dirHor = dirHorBarrido.getValue().toString();
        // Guarda la dirección
        Principal.misPreferencias.setDirHorBarrido(Preferencias.DirHorBar.valueOf(dirHor));
    }

    /**
     * Guarda la nueva dirección (vertical) en la que se debe barrer
     */
    private void actualizaDirVerBarrido() {
        // Actualiza la ventana y el 'summary' de la dirección vertical del barrido
        ListPreference dirVerBarrido = (ListPreference) findPreference(getResources().getString(R.string.pref_dir_ver_barrido));
        // The value must be a Preferencias.DirVerBar constant name.
        dirVerBarrido.setSummary(dirVerBarrido.getEntry());
        // Recupera la dirección
        String dirVer = dirVerBarrido.getValue().toString();
        // Guarda la dirección
        Principal.misPreferencias.setDirVerBarrido(Preferencias.DirVerBar.valueOf(dirVer));
    }

    /**
     * Guarda el nuevo modo de barrido
     */
    private void actualizaModoBarrido() {
        // Actualiza la ventana y el 'summary' del modo de barrido
        ListPreference modoBarrido = (ListPreference) findPreference(getResources().getString(R.string.pref_modo_barrido));
        // The value must be a Preferencias.ModoBar constant name.
        modoBarrido.setSummary(modoBarrido.getEntry());
        // Recupera el modo
        String modo = modoBarrido.getValue().toString();
        // Guarda el modo
        Principal.misPreferencias.setModoBarrido(Preferencias.ModoBar.valueOf(modo));
        // Habilita/Desactiva...
        SeekBarPreference tiempoBarrido = (SeekBarPreference) findPreference(getResources().getString(R.string.pref_tiempo_bar_sec));
        CheckBoxPreference empezarAutom = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_empezar_barrido_autom));
        // Manual scanning disables both the step time and auto-start, since neither applies
        // without timed steps.
        if (modo.equals(getResources().getString(R.string.modo_bar_manual))) {
            // ... tiempo del barrido, y...
            tiempoBarrido.setEnabled(false);
            // ... empezar barrido automático (al cargar el tablero)
            empezarAutom.setEnabled(false);
        } else {
            // ... tiempo del barrido, y...
            tiempoBarrido.setEnabled(true);
            // ... empezar barrido automático (al cargar el tablero)
            empezarAutom.setEnabled(true);
        }
    }

    /**
     * Guarda el cambio de tiempo de barrido
     */
    private void actualizaTiempoBarrido() {
        // Coge el valor indicado
        SeekBarPreference p = (SeekBarPreference) findPreference(getResources().getString(R.string.pref_tiempo_bar_sec));
        // The value is only stored; the scanner reads it from misPreferencias.
        float tiempo = p.getValue();
        // Lo guarda
        Principal.misPreferencias.setTiempoBarrido(tiempo);
    }

    /**
     * Guarda el cambio de los ciclos máximos de barrido
     */
    private void actualizaCiclosBarrido() {
        // Actualiza la ventana y el 'summary' de la cantidad de ciclos máximos
        ListPreference ciclosB = (ListPreference) findPreference(getResources().getString(R.string.pref_ciclos_barrido));
        // The entry values must be integer strings, such as "3", or Integer.valueOf throws.
        ciclosB.setSummary(ciclosB.getEntry());
        // Recupera los ciclos
        String ciclosStr = ciclosB.getValue().toString();
        // Guarda los ciclos
        Principal.misPreferencias.setMaxCiclosBarrido(Integer.valueOf(ciclosStr));
    }

    /**
     * Guarda la nueva forma de realimentación del barrido
     */
    private void actualizaRealimBarrido() {
        // Actualiza la ventana y el 'summary' del modo de realimentación del barrido
        ListPreference realimBarrido = (ListPreference) findPreference(getResources().getString(R.string.pref_realim_barrido));
        realimBarrido.setSummary(realimBarrido.getEntry());
        // Recupera el modo
        String realim = realimBarrido.getValue().toString();
        // Guarda el modo
        Principal.misPreferencias.setRealimBarrido(Preferencias.RealimBar.valueOf(realim));
        // Habilita/Desactiva el tono
        CustomRingtonePreference realimBarridoTono = (CustomRingtonePreference) findPreference(getResources().getString(R.string.pref_tono_realim_barrido));
        // The tone picker is enabled only when feedback is the value equal to the
        // realim_bar_sonido string.
        if (realim.equals(getResources().getString(R.string.realim_bar_sonido))) {
            realimBarridoTono.setEnabled(true);
        } else
            realimBarridoTono.setEnabled(false);
    }

    /**
     * Inicializa la vista del tono que sonará si la realimentación del barrido es sonora
     */
    private void inicializaTonoRealBarrido() {
        CustomRingtonePreference prefTono = (CustomRingtonePreference) findPreference(getResources().getString(R.string.pref_tono_realim_barrido));

        Uri tonoRealimBarrido = Principal.misPreferencias.getTonoRealimBarrido();
        // A null ringtone, for example from a null or unresolvable Uri, shows the literal text
        // "Silent".
        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), tonoRealimBarrido);

        if (ringtone != null) {
            String name = ringtone.getTitle(getActivity());
            prefTono.setSummary(name);
        } else prefTono.setSummary("Silent");
    }

    /**
     * Guarda el cambio del color del barrido
     */
    private void actualizaColorBarrido() {
        // Coge el valor indicado
        ListaColoresPreference lista = (ListaColoresPreference) findPreference(getResources().getString(R.string.pref_color_barrido));
        // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB". For example, "#FF0000" gives
        // 0xFFFF0000, and any other format throws IllegalArgumentException.
        int color = Color.parseColor(lista.getValue());
        // Lo muestra
        lista.setColorPreference(color);
        // Lo guarda
        Principal.setColorBarrido(color);
        Principal.misPreferencias.setColorBarrido(color);
    }

    /**
     * Guarda el grosor del barrido
     */
    private void actualizaGrosorBarrido() {
        // Coge el valor indicado
        SeekBarPreference p = (SeekBarPreference) findPreference(getResources().getString(R.string.pref_grosor_barrido));
        // Truncated toward zero, so a slider value of 2.7 becomes a thickness of 2.
        int grosor = (int) p.getValue().floatValue();
        // Lo guarda
        Principal.misPreferencias.setGrosorBarrido(grosor);
        Principal.setGrosorBarrido(grosor);
    }

    /**
     * Actualiza la vista del color de activación (de las casillas)
     */
    private void actualizaColorActivacion() {
        // Coge el valor indicado
        ListaColoresPreference lista = (ListaColoresPreference) findPreference(getResources().getString(R.string.pref_color_activacion));
        int color = Color.parseColor(lista.getValue());
        // Lo muestra
        lista.setColorPreference(color);
        // Lo guarda
        Principal.setColorActivacion(color);
        Principal.misPreferencias.setColorActivacion(color);
    }

    /**
     * Coge y guarda el grosor del borde de activación de las casillas
     */
    private void actualizaGrosorActivacion() {
        // Coge el valor indicado
        SeekBarPreference p = (SeekBarPreference) findPreference(getResources().getString(R.string.pref_grosor_activacion));
        // Truncated like the scan thickness, so 3.9 becomes 3.
        int grosor = (int) p.getValue().floatValue();
        // Lo guarda
        Principal.misPreferencias.setGrosorActivacion(grosor);
        Principal.setGrosorActivacion(grosor);
    }

    /**
     * The folder is chosen in SelectorDir, outside the preference framework, so the listener below
     * writes it to the user's file itself.
     */
    private void inicializaCarpetaMusica() {
        Preference prefCarpeta = findPreference(getResources().getString(R.string.pref_nom_carpeta_musica));
        String nombreCarpeta = Principal.misPreferencias.getNomCarpetaMusica();
        if (nombreCarpeta != null && !nombreCarpeta.equals("")) {
            // Muestra el nombre de la carpeta con música
            prefCarpeta.setSummary(nombreCarpeta);
        } else prefCarpeta.setSummary(getResources().getString(R.string.carpeta_no_seleccionada));
        prefCarpeta.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Carga el diálogo selector de archivos y a la espera de la carpeta elegida, guarda la preferencia y actualiza la vista
                new SelectorDir(getActivity(), new SelectorDir.DirectorioSeleccionadoListener() {
                    @Override
                    public void onDirectorioSeleccionado(String path) {
                        // A null or empty path shows the "no folder" text but is still passed on
                        // and stored.
                        if (path != null && !path.equals("")) {
                            preference.setSummary(path);
                        } else preference.setSummary(getResources().getString(R.string.carpeta_no_seleccionada));
                        // Guarda el cambio en la carpeta elegida en el lector
                        Principal.repMusica.setCarpetaMusica(path);
                        // Guarda la preferencia
                        SharedPreferences settings = getActivity().getSharedPreferences(((SettingsActivity) getActivity()).getArchivoUsuario(), Context.MODE_PRIVATE);
                        // Written to the same file the PreferenceManager uses (getArchivoUsuario).
                        // This key has no branch in onSharedPreferenceChanged, so the change is
                        // mirrored by the line after instead.
                        settings.edit().putString(getResources().getString(R.string.pref_nom_carpeta_musica), path).apply();
                        Principal.misPreferencias.setNomCarpetaMusica(path);
                    }
                }).eligeDir("");
                return true;
            }
        });
    }

    /**
     * Actualiza el volumen de la música
     */
    private void actualizaVolumenMusica() {
        // Coge el valor indicado
        SeekBarPreference p = (SeekBarPreference) findPreference(getResources().getString(R.string.pref_volumen_musica));
        // The same truncated volume drives both the music player and the scan beep.
        int volumen = (int) p.getValue().floatValue();
        // Lo guarda
        Principal.misPreferencias.setVolumenMusica(volumen);
        Principal.repMusica.setVolumenMusica(volumen);
        Principal.repBarrido.setVolumenBeep(volumen);
    }

    /**
     * Inicializa el contenido de la lista de palabras de usuario de diccionario
     */
    private void inicializaDiccionario() {
        // The title from the XML gets " (N <palabras>)" appended. For example, "Diccionario" with
        // 12 words becomes "Diccionario (12 palabras)".
        ListaPalabrasDicPreference prefLista = (ListaPalabrasDicPreference) findPreference(getResources().getString(R.string.pref_diccionario_usuario));
        int nPalabras = Principal.misPreferencias.getPalabDicUsuario().size();
        prefLista.setTitle(prefLista.getTitle().toString() + " (" + nPalabras + " " + getResources().getString(R.string.palabras) + ")");
        // Actualiza la preferencia cuando se acabe de editarse esta
        prefLista.setOnListaDiccionarioCompl(new ListaPalabrasDicPreference.OnListaDiccionarioComplListener() {
            @Override
            public void onListaDiccionarioCompl(ArrayList<String> listaPalabras) {
                // Guarda el cambio de la lista de palabras
                SharedPreferences settings = getActivity().getSharedPreferences(((SettingsActivity) getActivity()).getArchivoUsuario(), Context.MODE_PRIVATE);
                // (porque el SharedPreferences no guarda ArrayList, hay que convertir a HashSet)
                HashSet<String> listaPalabrasHS = new HashSet<String>(listaPalabras);
                // putStringSet drops order and duplicates. For example, ["casa", "casa", "perro"]
                // is stored as two words, while misPreferencias receives the full three-item list.
                settings.edit().putStringSet(getResources().getString(R.string.pref_diccionario_usuario), listaPalabrasHS).apply(); // Guarda el diccionario
                Principal.misPreferencias.setPalabDicUsuario(listaPalabras);
                Principal.cargaDiccionario(Principal.misPreferencias.getIdiomaApli());
                // Refreshes the count in the title.
                actualizaDiccionario(); // Actualiza la vista
            }
        });
    }

    /**
     * Actualiza el diccionario (porque ha cambiado su lista de palabras)
     */
    private void actualizaDiccionario() {
        // Nuevo tamaño de la lista, para actualizar su 'título'
        int nPalabras = Principal.misPreferencias.getPalabDicUsuario().size();
        // Recoge la lista de palabras
        ListaPalabrasDicPreference prefLista = (ListaPalabrasDicPreference) findPreference(getResources().getString(R.string.pref_diccionario_usuario));
        // Cuts the title at the first "(" and also drops the space before it. For example,
        // "Diccionario (12 palabras)" becomes "Diccionario", and then "Diccionario (13)", so the
        // word palabras is not re-added.
        String titulo = prefLista.getTitle().toString();
        // Recoge el 'título' anterior
        int i = titulo.indexOf("(");
        // A title starting with "(" (i == 0) or with no "(" is kept whole.
        if (i > 0) titulo = titulo.substring(0, i - 1);
        // Muestra el nuevo 'título'
        prefLista.setTitle(titulo + " (" + nPalabras + ")");
    }

    /**
     * Actualiza el formato de las celdas de predicción
     */
    private void actualizaFormatoPred() {
        ListPreference formPred = (ListPreference) findPreference(getResources().getString(R.string.pref_formato_pred));
        if (formPred != null) {
            formPred.setSummary(formPred.getEntry());
            // Recupera el formato
            String form = formPred.getValue().toString();
            // Guarda el formato
            Principal.misPreferencias.setFormatoPred(Preferencias.FormPred.valueOf(form));
        }
    }

    /**
     * Inicializa el contenido de la lista de notas de usuario y sus botones
     */
    private void inicializaNotas() {
        ListaNotasPreference prefLista = (ListaNotasPreference) findPreference(getResources().getString(R.string.pref_notas_usuario));
        int nNotas = Principal.getNotasUsuario().size();
        // The count is taken from Principal's in-memory notes, not from a file.
        prefLista.setTitle(prefLista.getTitle().toString() + " (" + nNotas + ")");
        // Actualiza la preferencia cuando se acabe de editarse esta
        prefLista.setOnListaNotasCompl(new ListaNotasPreference.OnListaNotasComplListener() {
            @Override
            public void onListaNotasCompl(ArrayList<Nota> listaNotas) {
                // Guarda el cambio de la lista de notas
                Principal.setNotasUsuario(listaNotas);
                // Actualiza la vista
                actualizaNotasPref();
            }
        });

        // Configura el botón 'borrarTodas'
        final MiPreferenceDialog borrarTodas = (MiPreferenceDialog) findPreference(getResources().getString(R.string.pref_notas_usuario_borrarTodas));
        // Runs when the confirmation dialog closes with OK; Principal's notes, this title and the
        // on-screen notes are refreshed in that order.
        borrarTodas.setOnClosedListener(new MiPreferenceDialog.OnClosedListener() {
            @Override
            public void onClosed(boolean resultado) {
                if (!resultado) return;
                Principal.borraTodasNotasUsuario();
                // Actualiza la vista
                actualizaNotasPref();
                // Actualiza las notas en pantalla
                Principal.actualizaNotas();
            }
        });


        // Configura el botón 'compartir'
        final Preference compartir = findPreference(getResources().getString(R.string.pref_notas_usuario_compartir));
        compartir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Sharing requires both notes in memory and the system notes file on disk;
                // otherwise a toast is shown.
                int numNotas = Principal.getNotasUsuario().size();
                String notasArchivo = Utilidades.getPathArchivoNotasSis();
                File file = new File(notasArchivo);
                if (numNotas > 0 && file.exists()) {
                    // Lanza un 'chooser' para compartir el archivo de notas usuario
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // The authority must equal the FileProvider authority declared for the app,
                    // which is the package name followed by ".provider".
                    Uri uri = FileProvider.getUriForFile(getActivity(),getActivity().getApplicationContext().getPackageName() + ".provider", file);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType("*/*");
                    String titulo = getActivity().getResources().getString(R.string.compartir_a_traves_de);
                    // These flags give the chosen app temporary access to the content Uri, which
                    // it cannot open otherwise.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(Intent.createChooser(shareIntent, titulo), Principal.ACTIVITY_COMPARTIR_NOTAS);
                } else
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_hay_ningun_archivo_notas), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Configura el botón 'Importar'
        final MiPreferenceDialog importar = (MiPreferenceDialog) findPreference(getResources().getString(R.string.pref_notas_usuario_importar));
        // Only the OK button launches AbrirNota. The chosen file is loaded in onActivityResult
        // under Principal.ACTIVITY_ABRIR_NOTAS.
        importar.setOnClosedListener(new MiPreferenceDialog.OnClosedListener() {
            @Override
            public void onClosed(boolean resultado) {
                // Realiza la acción si se pulsa 'OK'
                if (resultado) {
                    // Lanza un dialogo, que cuando se obtenga la respuesta del archivo, se llama a onActivityResult, donde se cargaNotasArchivo
                    Intent intent = new Intent(getActivity(), AbrirNota.class);
                    startActivityForResult(intent, Principal.ACTIVITY_ABRIR_NOTAS);
                }
            }
        });

        // Configura el botón 'guardar'
        final EditTextPreference guardar = (EditTextPreference) findPreference(getResources().getString(R.string.pref_notas_usuario_guardar));
        // Both returns are false, which lets DialogPreference go on with its own click handling.
        guardar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final AlertDialog dialGuardar = (AlertDialog) ((DialogPreference) preference).getDialog();
                int numNotas = Principal.getNotasUsuario().size();
                // No hay notas que guardar
                if (numNotas <= 0) {
                    Toast.makeText(getActivity(),
                            getActivity().getResources().getString(R.string.no_hay_ningun_archivo_notas), Toast.LENGTH_SHORT).show();
                    dialGuardar.cancel();
                    return false;
                }
                if (dialGuardar != null) {
                    // Personaliza el comportamiento de la aceptación
                    Button positivo = dialGuardar.getButton(DialogInterface.BUTTON_POSITIVE);
                    positivo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int numNotas = Principal.getNotasUsuario().size();
                            // Coge el nombre
                            Editable nombre = ((EditTextPreference) findPreference(getResources().getString(R.string.pref_notas_usuario_guardar))).getEditText().getText();
                            // An empty name closes the dialog with a toast and writes nothing.
                            if (nombre == null || nombre.toString().equals("")) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.introduzca_nombre_valido), Toast.LENGTH_SHORT).show();
                                dialGuardar.dismiss();
                                return;
                            }
                            File file = new File(Utilidades.getPathArchivoNotasSis());
                            // What gets copied is the system notes file, not the in-memory list.
                            // The count is only a guard that there is something to save.
                            if (numNotas > 0 && file.exists()) {
                                // Crea la carpeta, si no existe
                                String pathCarpetaNotas = Utilidades.getPathCarpetaNotas();
                                File dirNotas = new File(pathCarpetaNotas);
                                if (!dirNotas.exists())
                                    dirNotas.mkdirs();
                                // Genera un nuevo nombre, si el que se maneja existe... sufijo "(1)", "(2)",...)
                                String archivoDest = nombre + Utilidades.EXT_NOTAS;
                                File fileDest = new File(pathCarpetaNotas, archivoDest);
                                int k = 1;
                                // Finds the first free name. For example, with "notas.ext" taken,
                                // it tries "notas(1).ext", then "notas(2).ext", and so on until
                                // one is missing.
                                while (fileDest.exists()) {
                                    archivoDest = nombre + "(" + k + ")" + Utilidades.EXT_NOTAS;
                                    fileDest = new File(pathCarpetaNotas, archivoDest);
                                    k++;
                                }
                                // Guarda las notas
                                try {
                                    // A copy error is reported as a toast; the dialog is dismissed
                                    // in every case below.
                                    Utilidades.copy(file, fileDest);
                                    String msg = getActivity().getResources().getString(R.string.notas_importadas_exito) + pathCarpetaNotas + archivoDest;
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                } catch (IOException e) {
                                    Toast.makeText(getActivity(),
                                            getActivity().getResources().getString(R.string.notas_guardadas_fallo), Toast.LENGTH_SHORT).show();
                                }
                            } else
                                Toast.makeText(getActivity(),
                                        getActivity().getResources().getString(R.string.no_hay_ningun_archivo_notas), Toast.LENGTH_SHORT).show();
                            dialGuardar.dismiss();
                        }
                    });
                }
                return false;
            }
        });
    }

    /**
     * Actualiza la vista de la preferencia de notas (porque ha cambiado su lista de notas)
     */
    private void actualizaNotasPref() {
        // Nuevo tamaño de la lista, para actualizar su 'título'
        int nNotas = Principal.getNotasUsuario().size();
        // Recoge la lista de notas
        ListaNotasPreference prefLista = (ListaNotasPreference) findPreference(getResources().getString(R.string.pref_notas_usuario));
        String titulo = prefLista.getTitle().toString();
        // Recoge el 'título' anterior
        int i = titulo.indexOf("(");
        if (i > 0) titulo = titulo.substring(0, i - 1);
        // Muestra el nuevo 'título'
        prefLista.setTitle(titulo + " (" + nNotas + ")");
    }

    /**
     * Results arrive through this fragment's startActivityForResult calls and the ringtone
     * preference's own request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The ringtone preference exists only on the scanning page, so it is null on every other
        // page.
        CustomRingtonePreference prefTono = (CustomRingtonePreference) findPreference(getResources().getString(R.string.pref_tono_realim_barrido));
        // Si se ha elegido el tablero inicial
        if (requestCode == Principal.ACTIVITY_ABRIR_TABLERO) {
            // Si la actividad ha devuelto un resultado
            if (resultCode == Activity.RESULT_OK) {
                // The board name comes back under the Utilidades.extraTablero key. It is written
                // straight to the user's file because this key is set outside the preference
                // framework.
                String tablero = intent.getStringExtra(Utilidades.extraTablero);
                // Lo muestra en el 'summary' de la preferencia
                Preference tabInicio = findPreference(getResources().getString(R.string.pref_nom_tablero_inicio));
                tabInicio.setSummary(tablero);
                // Guarda el tablero elegido
                SharedPreferences settings = getActivity().getSharedPreferences(((SettingsActivity) getActivity()).getArchivoUsuario(), Context.MODE_PRIVATE);
                settings.edit().putString(getResources().getString(R.string.pref_nom_tablero_inicio), tablero).apply();
                Principal.misPreferencias.setNomTableroInicio(tablero);
            }
        } else if (requestCode == Principal.ACTIVITY_USUARIOS) {
            // Si la actividad ha devuelto un resultado
            if (resultCode == Activity.RESULT_OK) {
                String usuario = intent.getStringExtra(Utilidades.usuarioSel);
                // A missing user leaves the page unchanged.
                if (usuario == null) return;
                // Actualiza la vista de las preferencias, pues puede que se haya creado un usuario nuevo
                setPreferenceScreen(null);
                // Rebuilds the general page so it shows the newly selected or created user's
                // values, then loads that user.
                ((SettingsActivity) getActivity()).setArchivoUsuario(usuario);
                getPreferenceManager().setSharedPreferencesName(usuario);
                addPreferencesFromResource(R.layout.pref_general);
                inicializaUsuario();
                inicializaTableroInicio();
                actualizaIdiomaApli();
                // Carga el nuevo usuario
                Utilidades.cargaUsuario(getActivity(), usuario);
            }
        } else if (prefTono != null && requestCode == prefTono.getRequestCode()) {
            // Si la actividad ha devuelto un resultado
            if (resultCode == Activity.RESULT_OK) {
                // Recoge el sonido elegido
                String ringtonePath = prefTono.getValue();
                // The chosen tone is stored in misPreferencias and handed to the scan player.
                if (ringtonePath != null) {
                    Uri ringtoneUri = Uri.parse(ringtonePath);
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            getActivity(), ringtoneUri);
                    // Muestra el nombre del tono en el 'summary'
                    if (ringtone != null) {
                        String name = ringtone.getTitle(getActivity());
                        prefTono.setSummary(name);
                    } else prefTono.setSummary("Silent");
                    // Guarda la elección
                    Principal.misPreferencias.setTonoRealimBarrido(ringtoneUri);
                    // Actualiza el tono del barrido
                    Principal.repBarrido.setTonoBarrido(ringtoneUri);
                }
            }
        }
        // This is a separate if rather than part of the chain above; the notes path is also
        // returned under Utilidades.extraTablero.
        if (requestCode == Principal.ACTIVITY_ABRIR_NOTAS) {
            // Si la actividad ha devuelto un resultado
            if (resultCode == Activity.RESULT_OK) {
                // Recoge el texto del dialogo de abrir archivo
                String notasPath = intent.getStringExtra(Utilidades.extraTablero);
                // Carga las notas desde el archivo
                int notasOk = Principal.cargaNotasArchivo(getActivity(), notasPath, true);
                // Only Principal.OK_NOTAS counts as success and refreshes the title count.
                if (notasOk == Principal.OK_NOTAS) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.notas_importadas_exito), Toast.LENGTH_SHORT).show();
                    // Actualiza la preferencia
                    actualizaNotasPref();
                } else
                    Toast.makeText(getActivity(), getResources().getString(R.string.notas_importadas_fallo), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Obtiene una lista de los idiomas disponibles que no están en los locales del sistema
     *
     * @return los idiomas en un 'set'
     */
    public static Set<Locale> getLanguages() {
        // This is the language source used before API 21, when the engine cannot report its
        // languages.
        ArrayList<Locale> options = new ArrayList<Locale>();
        String[] localesSistema = Resources.getSystem().getAssets().getLocales();
        // Only locales with a two-letter language code are kept. For example, "es" is kept and a
        // three-letter code such as "fil" is skipped.
        for (Locale loc : Locale.getAvailableLocales()) {
            // Solo idiomas con código de dos letras
            if (loc.getLanguage().length() != 2)
                continue;
            // Si es el idioma del sistema, no lo añade
            if (isLanguageInList(localesSistema, loc)) {
                continue;
            }
            // Locales without a country still go in here; llenaListaIdiomasVoz filters them out
            // later.
            options.add(loc);
        }
        // Equal locales collapse into one; the same language with different countries stays
        // separate.
        return new HashSet<Locale>(options);
    }

    /**
     * Reports whether any string in data equals the locale's display language, ignoring case. A
     * null array means no match.
     */
    private static boolean isLanguageInList(String[] data, Locale language) {
        if (data == null) return false;
        for (String l : data) {
            // getDisplayLanguage uses the default locale, so the match depends on the device
            // language.
            if (l.equalsIgnoreCase(language.getDisplayLanguage())) {
                return true;
            }
        }
        return false;
    }

    private void inicializaCalibracion() {

    }
}

/*
 * Licenses the app on this device against a remote licence API. It logs users in, activates or
 * revokes this device, creates trial licences and accounts, and keeps a local licence key for
 * offline checks. Each network step runs in an AsyncTask: doInBackground issues HTTP GETs and maps
 * status codes to Utilidades result codes, and onPostExecute opens the next dialog or reports to
 * the registered listeners. Locally, a key built from a device fingerprint and a timestamp goes to
 * a private file, while the user and that timestamp go to shared preferences; compruebaLicencia
 * recomputes the key from them to validate it. The completion listener must be set before any flow
 * starts, because results reach it without a null check.
 */
package es.velrabex.verbo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class Licencia
{
	/**
	 * Name of the app-private file whose first line is the uppercase licence key. It is static so
	 * that the static borraArchivoLicencia can delete it without an instance.
	 */
	private static String APP_ARCH_LICENCIA = "archLicencia";
	/**
	 * Preference key for the millisecond timestamp mixed into the licence key. creaArchivoLicencia
	 * writes it and getClaveLicenciaGen reads it back, with 0 as the default.
	 */
	private String FECHA_LICENCIA = "fechaLic";
	/**
	 * Receives every outcome of the check, login, activation, signup and trial flows. It is used
	 * without a null check, so it must be set before any of them starts.
	 */
	private OnLicenciaCompletadaListener mOnLicenComp;
	/**
	 * Only the path that starts in revocaLicencia reports here.
	 */
	private OnLicenciaRevocadaListener mOnLicenRevoc;
	/**
	 * Progress dialog handed in by compruebaUsuarioContras; it stays null for other entry points,
	 * hence the null checks before each cancel.
	 */
	private ProgressDialog dialogoLogin;
	
	/**
	 * The one-argument form reports success or failure. The two-argument form is called only when
	 * the user chooses to keep using an active trial; its second flag is true when the days left
	 * differ from the configured trial period.
	 */
	public interface OnLicenciaCompletadaListener {
		void onLicenciaCompletada(boolean exito);
		void onLicenciaCompletada(boolean exito, boolean cambioPeriodoEval);
	}

	public interface OnLicenciaRevocadaListener {
		/**
		 * Receives the Utilidades code returned by revocarLicBackgroundTask: OK, ERROR_MAQUINA,
		 * ERROR_FALTAN_PAR or ERROR_CONEX_INTERNET.
		 */
		void onLicenciaRevocada(int exito);
	}
	
	public void setOnLicenciaCompletadaListener(OnLicenciaCompletadaListener listener) {
		mOnLicenComp = listener;
	}
	
	public void setOnLicenciaRevocadaListener(OnLicenciaRevocadaListener listener) {
		mOnLicenRevoc = listener;
	}

	/**
	 * Starts the full online login and activation. The dialog is kept so that the task or the next
	 * dialog can close it once something else is on screen.
	 */
	public void compruebaUsuarioContras(Context c, String usuario, String contras, ProgressDialog pDialog) {
		dialogoLogin = pDialog;
		new conectaApiLoginBackgroundTask(c, usuario, contras).execute();
	}
		
	/**
	 * Offline check first. It compares the stored key with one recomputed from the current device
	 * and the stored timestamp. A full-key match succeeds with no network call. A trial-key match
	 * triggers a server confirmation for the stored user. Anything else fails. Both recomputed
	 * keys depend on generaClaveMaquina, so a change in the device identifiers makes both
	 * comparisons fail.
	 */
	public void compruebaLicencia(Context c) {
		String archLicencia = getClaveLicenciaArch(c);
		String licencia = getClaveLicenciaGen(c, "");
		String licenciaEval;
		if (archLicencia.equals(licencia)) {
			mOnLicenComp.onLicenciaCompletada(true);
		} else {
			// The trial key differs only by the licenciaEvaluacion string placed between the
			// machine key and the timestamp, mirroring creaArchivoLicencia with eval true.
			licenciaEval = getClaveLicenciaGen(c, c.getResources().getString(R.string.licenciaEvaluacion));
			if (archLicencia.equals(licenciaEval)) {
				SharedPreferences preferences = c.getSharedPreferences(Utilidades.ARCH_PREF_LICENCIA, Context.MODE_PRIVATE);
				String usuario = preferences.getString(c.getResources().getString(R.string.usuario), "");
				new compruebaLicEvalBackTask(c, usuario).execute();
			} else {
				mOnLicenComp.onLicenciaCompletada(false);
			}
		}
	}

	/**
	 * One dialog serves three cases, chosen in this order: aPartirDeCrearUsuario (just after
	 * signup), evaluacion (an active or expired trial, using evaDiasRestantes), and otherwise paid
	 * licences (licLibres, numLic). It is not cancelable, so the user leaves only through a button
	 * that reports to the listener or starts another task. contras is passed on to tasks that must
	 * log in again.
	 */
	private void dialogoLicencias(final Context c, final String usuario, final String contras, final boolean licLibres, int numLic, final boolean evaluacion, final int evaDiasRestantes, boolean aPartirDeCrearUsuario) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		View layout = View.inflate(c, R.layout.dialog_licencias, null);
		builder.setView(layout);
		final AlertDialog dialogo = builder.create();
		dialogo.setCancelable(false);

		final TextView tvTitulo = (TextView)layout.findViewById(R.id.tv_titulo);
		final TextView tvMensaje = (TextView)layout.findViewById(R.id.tv_mensaje);
		final Button btComprarLicencia = (Button)layout.findViewById(R.id.bt_comprar);
		final Button btProbar = (Button)layout.findViewById(R.id.bt_prueba);
		final Button btCodigo = (Button)layout.findViewById(R.id.bt_codigo);
		Button btCancelar = (Button)layout.findViewById(R.id.bt_cancelar);
		
		// Some branches below hide this button; where it is visible, leaving reports failure.
		btCancelar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogo.cancel();
				mOnLicenComp.onLicenciaCompletada(false);
			}
		});

		
		btComprarLicencia.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogo.cancel();
				// Buying during a trial with days left still lets the app open (true). Otherwise
				// the result is false because no licence exists yet. The browser is opened after
				// the callback, with the purchase link formatted with the user's email.
				if (!evaluacion || evaDiasRestantes < 1) {
					mOnLicenComp.onLicenciaCompletada(false);
				} else {
					mOnLicenComp.onLicenciaCompletada(true);
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getResources().getString(R.string.link_comprar_licencia, usuario)));
				c.startActivity(intent);
			}
		});
		// Right after signup the account has no licence, so the try button first asks the server
		// whether this device already ran a trial before showing the trial form.
		if (aPartirDeCrearUsuario) {
			tvTitulo.setText(c.getResources().getString(R.string.cuenta_creada));
			tvMensaje.setText(c.getResources().getString(R.string.puedes_adquirir_licencia));
			btComprarLicencia.setText(c.getResources().getString(R.string.comprar_licencia_definitiva));
			btProbar.setText(c.getResources().getString(R.string.probar_verbo_30_dias));
			btProbar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new ComprobarEvaAnteriorAsyncTask(c, dialogo, usuario, contras, tvMensaje, btProbar).execute();
				}
			});

			btCancelar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogo.cancel();
					mOnLicenComp.onLicenciaCompletada(false);
				}
			});
		}
		else	if (evaluacion) {
			// Expired trial: the revoke task runs with revocPref false, so its completion reports
			// onLicenciaCompletada(false) once the server answers. Buying is still offered.
			if (evaDiasRestantes < 1) {
				tvTitulo.setText(c.getResources().getString(R.string.tu_periodo_eval_expirado));
				tvMensaje.setText(c.getResources().getString(R.string.esperamos_haya_gustado));
				btComprarLicencia.setText(c.getResources().getString(R.string.comprar_licencia_definitiva));
				btProbar.setVisibility(View.GONE);
				btCancelar.setVisibility(View.VISIBLE);
				new revocarLicBackgroundTask(c, usuario, false).execute();
			} else {
				// Plural suffix for the formatted strings: 5 days gives "s" and 1 day gives "".
				String equivalente;
				if (evaDiasRestantes > 1) 
					equivalente = "s";
				else
					equivalente = "";
				
				tvTitulo.setText(c.getResources().getString(R.string.tu_periodo_eval_expira, evaDiasRestantes, equivalente));
				tvMensaje.setText(c.getResources().getString(R.string.esperamos_disfrutando, evaDiasRestantes, equivalente));
				btComprarLicencia.setText(c.getResources().getString(R.string.comprar_licencia_definitiva));
				btProbar.setText(c.getResources().getString(R.string.seguir_probando_verbo, evaDiasRestantes, equivalente));
				btProbar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogo.cancel();
						// Rewrites the file with a fresh timestamp and the trial marker, so the
						// next offline check matches the trial key and goes back to the server.
						creaArchivoLicencia(c, usuario, true);
						// True whenever the days left differ from R.integer.periodo_eval. With a
						// 30-day period, the dialog shown right after creating a trial (30 days)
						// gives false, and a later check with 12 days left gives true.
						boolean nuevoPeriodo = evaDiasRestantes != c.getResources().getInteger(R.integer.periodo_eval);
						mOnLicenComp.onLicenciaCompletada(true, nuevoPeriodo);
					}
				});
				// While a trial is active the user can only buy or continue.
				btCancelar.setVisibility(View.GONE);
			}
		} else {
			// A free licence means activation was already accepted, so the full key is stored and
			// success is reported without asking the user.
			if (licLibres) {
				dialogo.cancel();
				creaArchivoLicencia(c, usuario, false);
				mOnLicenComp.onLicenciaCompletada(true);
			} else {
                // numLic is the licence count from the account's licence list: zero means none are
                // associated, more means all are in use.
                if (numLic > 0) {
                    tvTitulo.setText(c.getResources().getString(R.string.no_tienes_licencias_libres));
                } else {
                    tvTitulo.setText(c.getResources().getString(R.string.no_tienes_licencias_asociadas));
                }
                tvMensaje.setText(c.getResources().getString(R.string.puedes_adquirir_licencia));
                btComprarLicencia.setText(c.getResources().getString(R.string.comprar_licencia_definitiva));
                btProbar.setText(c.getResources().getString(R.string.probar_verbo_30_dias));
                btProbar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ComprobarEvaAnteriorAsyncTask(c, dialogo, usuario, contras, tvMensaje, btProbar).execute();
                    }
                });
                // Lets the user type an activation code, which is sent in place of the 0 that the
                // plain login sends.
                btCodigo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogo.cancel();
                        PedirCodActivacion(c, usuario, contras);
                    }
                });
                btCancelar.setVisibility(View.VISIBLE);
			}
		}

        // Showing this dialog before cancelling the login progress keeps some dialog on screen the
        // whole time.
        dialogo.show();

        if (dialogoLogin != null && dialogoLogin.isShowing()) {
            dialogoLogin.cancel();
        }
	}

	private void dialogoAutorizaContacto(Context c) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.licencia)
				.setMessage("prueba");
	}

	/**
	 * Trial registration form with name, profile, centre and an answer. Accept stays disabled
	 * until all four are filled, then starts EnviaLicEvalInfoAsyncTask. Cancel only closes the
	 * form.
	 */
	private void dialogoLicenciaEvalInfo(final Context c, final String usuario, final String contras) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		View layout = View.inflate(c, R.layout.dialog_eval_info, null);

        builder.setView(layout);

        final EditText eTNombre = (EditText) layout.findViewById(R.id.et_nombre);
		final Spinner sPPerfil = (Spinner) layout.findViewById(R.id.sp_perfil);
		final EditText eTCentro = (EditText) layout.findViewById(R.id.et_centro);
		final EditText eTRespuesta = (EditText) layout.findViewById(R.id.et_respuesta);

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener; only the positive one sends anything, and the
                // negative one relies on the default dismiss.
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    dialog.cancel();
                    new EnviaLicEvalInfoAsyncTask(c, usuario, contras, eTNombre.getText().toString(),
                            sPPerfil.getSelectedItem().toString(), eTCentro.getText().toString(),
                            eTRespuesta.getText().toString()).execute();
                }

            }
        };
		builder.setPositiveButton(R.string.aceptar, listener);
		builder.setNegativeButton(R.string.cancelar, listener);

		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();
		// Dialog buttons exist only once the dialog is shown, so the initial disable happens in
		// onShow and not right after create.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		});

		// Each text field and the spinner re-evaluate the accept button on every change.
		eTNombre.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				compruebaBotonAceptarEvalInfo(eTNombre, sPPerfil, eTCentro, eTRespuesta, dialog);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}
		});

		eTCentro.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				compruebaBotonAceptarEvalInfo(eTNombre, sPPerfil, eTCentro, eTRespuesta, dialog);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}
		});

		eTRespuesta.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				compruebaBotonAceptarEvalInfo(eTNombre, sPPerfil, eTCentro, eTRespuesta, dialog);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}
		});
		sPPerfil.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> spinner,
									   View container, int position, long id) {
				compruebaBotonAceptarEvalInfo(eTNombre, sPPerfil, eTCentro, eTRespuesta, dialog);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With no selection the form counts as incomplete; the null check covers a call
				// before the buttons exist.
				Button btAceptar= ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				if (btAceptar != null)
					btAceptar.setEnabled(false);
				}
		});

		dialog.show();

		if (dialogoLogin != null && dialogoLogin.isShowing()) {
			dialogoLogin.cancel();
		}
	}

	/**
	 * Enables accept only when all three fields are non-empty and the selected item's text is
	 * non-empty. For example, name and centre filled but answer empty leaves it disabled.
	 */
	private void compruebaBotonAceptarEvalInfo(EditText eTNombre, Spinner sPPerfil, EditText eTCentro, EditText eTRespuesta, AlertDialog dialog) {
		Button btAceptar= dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		boolean nombreCorrecto = eTNombre.length() > 0;
		boolean centroCorrecto = eTCentro.length() > 0;
		boolean respuestaCorrecta = eTRespuesta.length() > 0;
		boolean perfilCorrecto = !sPPerfil.getSelectedItem().toString().equals("");
		if (!nombreCorrecto || !centroCorrecto || !respuestaCorrecta || !perfilCorrecto) {
			btAceptar.setEnabled(false);
		} else {
			btAceptar.setEnabled(true);
		}
	}

	/**
	 * Activation code prompt. Accept sends whatever was typed, an empty code included; cancel does
	 * nothing and reports nothing.
	 */
	private void PedirCodActivacion(final Context c, final String usuario, final String contras){
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		final View layout = View.inflate(c, R.layout.dialog_activ, null);

		final EditText edT = (EditText)layout.findViewById(R.id.codAct);

		builder.setView(layout);

		builder.setIcon(R.drawable.ic_launcher)
		.setTitle(R.string.licencia)
		.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String codActivacion=edT.getText().toString();
				new ComprobarCodActivacionBackgroundTask(c, codActivacion, usuario, contras).execute();
			}
		})
		.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		AlertDialog dialogo = builder.create();
		dialogo.show();
	}

	/**
	 * Shown when the trial server cannot be reached. Both buttons report failure, and the positive
	 * one also opens Wi-Fi settings so the user can connect and retry. It is not cancelable, so
	 * one of the two always runs.
	 */
	private void dialogoAjustesConexionEval(final Context c) {

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == AlertDialog.BUTTON_POSITIVE) {
					Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);

					c.startActivity(i);
				}
				 mOnLicenComp.onLicenciaCompletada(false);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.licencia)
				.setMessage(c.getResources().getString(R.string.version_evaluacion_internet))
				.setPositiveButton(R.string.aceptar, listener)
				.setNegativeButton(R.string.cancelar, listener);
		builder.setCancelable(false);
		AlertDialog dialogo = builder.create();
		dialogo.show();

		if (dialogoLogin != null && dialogoLogin.isShowing()) {
			dialogoLogin.cancel();
		}
	}

	/**
	 * Confirmation before giving this device's licence back. The user comes from the preferences
	 * written by creaArchivoLicencia, and the result goes to the revocation listener. The local
	 * licence file is left in place here.
	 */
	public void revocaLicencia(final Context c){

		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setIcon(R.drawable.ic_launcher)
		.setTitle(R.string.revocar_licencia)
		.setMessage(c.getResources().getString(R.string.alerta_revocar_licencia))
		.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				SharedPreferences preferences = c.getSharedPreferences(Utilidades.ARCH_PREF_LICENCIA, Context.MODE_PRIVATE);
				String usuario = preferences.getString(c.getResources().getString(R.string.usuario), "");
				new revocarLicBackgroundTask(c, usuario, true).execute();
			}
		})
		.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		AlertDialog dialogo = builder.create();
		dialogo.show();

		if (dialogoLogin != null && dialogoLogin.isShowing()) {
			dialogoLogin.cancel();
		}
	}

	/**
	 * Logs in, then activates this machine with activation code 0. respuesta keeps the body of the
	 * activation call for onPostExecute, which parses it for OK and PAGO_NECESARIO.
	 */
	private class conectaApiLoginBackgroundTask extends AsyncTask<Void, Void, Integer> {
        String usuario, contras, respuesta;
		Context contexto;
		/**
		 * A new client per task instance; both requests of this task go through it.
		 */
		HttpClient httpCliente = Utilidades.creaClienteHttp();
		ProgressDialog dialogoConectando;
		String claveSesion = "";

		private conectaApiLoginBackgroundTask(Context contexto, String usuario, String contras) {
			this.contexto = contexto;
			this.usuario = usuario;
			this.contras = contras;
			// The progress dialog is shown in the constructor, so the task must be created on the
			// UI thread.
			dialogoConectando = new ProgressDialog(contexto);
			dialogoConectando.setMessage(contexto.getResources().getString(R.string.conectando));
			dialogoConectando.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				//Login
				String url = "https://www.licencias-app.example/api/verbo/1/login.xml?email=" + usuario;
				HttpGet get = new HttpGet(url);

				HttpResponse httpRespuesta = httpCliente.execute(get);
				StatusLine estado = httpRespuesta.getStatusLine();
				int statusCode = estado.getStatusCode();
				if (statusCode == 200) {
					String respuestaServer = EntityUtils.toString(httpRespuesta.getEntity());
					// Takes the text between the first <session_key> and the next </session_key>.
					// For example, "<r><session_key>ab12</session_key></r>" gives "ab12". A
					// missing tag makes [1] throw ArrayIndexOutOfBoundsException, which the catch
					// below turns into ERROR_OTRO.
					claveSesion = respuestaServer.split("<session_key>")[1].split("</session_key>")[0];
					if (!claveSesion.equals("")) {
						// The password is not sent as typed: md5Salt(password) is followed by the
						// session key and hashed again with md5 in the URL, so each session yields
						// a different value.
						String contrasEncript = Utilidades.md5Salt(contras) + claveSesion;
						//Comprobamos la máquina
						url = "https://www.licencias-app.example/api/verbo/1/activate_licence.xml?" +
								"machine_uid=" + generaUUID(contexto) +
								"&activation_code=" + 0 +
								"&pass=" + Utilidades.md5(contrasEncript) +
								"&platform=android" +
								"&info=" + cadenaUUID(contexto);
						HttpGet getActivacion = new HttpGet(url);
						httpRespuesta = httpCliente.execute(getActivacion);
						estado = httpRespuesta.getStatusLine();
						statusCode = estado.getStatusCode();
						respuesta = EntityUtils.toString(httpRespuesta.getEntity());
						// The body has already been read into respuesta, so connections can be
						// released before the status is mapped.
						cierraConexion(httpCliente);
						// 200 means activated, 401 bad email or password, 402 no free licence on
						// the account; any other status is a generic error.
						if (statusCode == 200) {
							return Utilidades.OK;
						} else if (statusCode == 401) {
							return Utilidades.ERROR_USUARIO_CONTRAS;
						} else if (statusCode == 402) {
							return Utilidades.PAGO_NECESARIO;
						} else {
							return Utilidades.ERROR_OTRO;
						}
					} else {
						cierraConexion(httpCliente);
						return Utilidades.ERROR_OTRO;
					}
				} else {
					cierraConexion(httpCliente);
					return Utilidades.ERROR_OTRO;
				}
			} catch (UnknownHostException e) {
				cierraConexion(httpCliente);
				return Utilidades.ERROR_CONEX_INTERNET;
			} catch(Exception e){
				cierraConexion(httpCliente);
				return Utilidades.ERROR_OTRO;
			}
		}

		@Override
		protected void onPostExecute(Integer resultado){
			dialogoConectando.dismiss();
			if (dialogoLogin != null && dialogoLogin.isShowing()) {
				dialogoLogin.cancel();
			}
			// On OK the evaluation flag decides. For a trial, the dialog shows the days left; the
			// evaluation branch is checked before licLibres. For a full licence, the key is stored
			// and success is reported.
			if (resultado == Utilidades.OK) {
				String claveMaquina = respuesta.split("<machine_key>")[1].split("</machine_key>")[0];
				Boolean eval = Boolean.parseBoolean(respuesta.split("<evaluation>")[1].split("</evaluation>")[0]);
				if (eval) {
					int diasRestantes = Integer.parseInt(respuesta.split("<days_left>")[1].split("</days_left>")[0]);
					dialogoLicencias(contexto, usuario, contras, true, 1, true, diasRestantes, false);
				} else {
					creaArchivoLicencia(contexto, usuario, false);
					mOnLicenComp.onLicenciaCompletada(true);
				}
			} else if (resultado == Utilidades.PAGO_NECESARIO) {
				// Counts the occurrences of "android" in the licence list as the number of
				// licences. A list naming it twice gives 2, which selects the "no free licences"
				// title; 0 selects "no licences associated".
				String lista = respuesta.split("<licence_list>")[1].split("</licence_list>")[0];
				int numLicTotales = Utilidades.frecSubstr(lista, "android");
				dialogoLicencias(contexto, usuario, contras, false, numLicTotales, false, 0, false);
			} else {
				// ERROR_USUARIO_CONTRAS gets the wrong credentials message; connection and all
				// other errors get the cannot-reach-server message.
				String mensaje;
				if (resultado == Utilidades.PAGO_NECESARIO) {
					mensaje = contexto.getResources().getString(R.string.codigo_activacion_no_valido);
				} else if (resultado == Utilidades.ERROR_USUARIO_CONTRAS) {
					mensaje = contexto.getResources().getString(R.string.email_contras_incorrectos);
				} else if (resultado == Utilidades.ERROR_CONEX_INTERNET) {
					mensaje = contexto.getResources().getString(R.string.no_conectar_con_servidor);
				} else {
					mensaje = contexto.getResources().getString(R.string.no_conectar_con_servidor);
				}
				Toast.makeText(contexto, mensaje, Toast.LENGTH_SHORT).show();
				mOnLicenComp.onLicenciaCompletada(false);
			}
		}
	}

	/**
	 * Server confirmation of a trial key found locally. The returned Integer carries either a day
	 * count or a Utilidades code.
	 */
	private class compruebaLicEvalBackTask extends AsyncTask<Void, Void, Integer> {
		String usuario;
		Context contexto;
		HttpClient httpCliente = Utilidades.creaClienteHttp();
		ProgressDialog dialogoConectando;

		private compruebaLicEvalBackTask(Context contexto, String usuario) {
			this.usuario = usuario;
			this.contexto = contexto;
			dialogoConectando = new ProgressDialog(contexto);
			dialogoConectando.setMessage(contexto.getResources().getString(R.string.conectando));
			dialogoConectando.show();
		}
		@Override
		protected Integer doInBackground(Void... params)
		{
			try {
				//Login
				String url = "https://www.licencias-app.example/api/verbo/1/login.xml?email=" + usuario;
				HttpGet get = new HttpGet(url);

				HttpResponse httpRespuesta = httpCliente.execute(get);
				StatusLine estado = httpRespuesta.getStatusLine();
				int statusCode = estado.getStatusCode();
				if (statusCode == 200) {
					// Only the login status matters here; the confirmation call identifies the
					// device by machine_uid and the info string.
					String respuestaServer = EntityUtils.toString(httpRespuesta.getEntity());
					//Comprobamos si es usuario de eval
					url = "https://www.licencias-app.example/api/verbo/1/confirm_eval_licence.xml?" +
							"machine_uid=" + generaUUID(contexto) +
							"&info=" + cadenaUUID(contexto);
					HttpGet getEval = new HttpGet(url);
					httpRespuesta = httpCliente.execute(getEval);

					estado = httpRespuesta.getStatusLine();
					statusCode = estado.getStatusCode();
					cierraConexion(httpCliente);
					if (statusCode == 200) {
						String result = EntityUtils.toString(httpRespuesta.getEntity());
						Boolean evaluacion = Boolean.parseBoolean(result.split("<evaluation>")[1].split("</evaluation>")[0]);
						if (evaluacion) {
							int diasRestantes = Integer.parseInt(result.split("<days_left>")[1].split("</days_left>")[0]);
							// Negative day counts are clamped to zero so the dialog shows the
							// expired case; for example, -3 becomes 0.
							if (diasRestantes < 0) {
								return 0;
							}
							return diasRestantes;
						} else {
							// The server no longer sees a trial (for example, after a purchase),
							// so onPostExecute stores a full key.
							return Utilidades.OK;
						}
					} else {
						return Utilidades.ERROR_MAQUINA;
					}
				} else {
					cierraConexion(httpCliente);
					return Utilidades.ERROR_FALTAN_PAR;
				}
			} catch (Exception e) {
				cierraConexion(httpCliente);
				return Utilidades.ERROR_CONEX_INTERNET;
			}
		}
		@Override
		protected void onPostExecute(Integer resultado){
			dialogoConectando.dismiss();
			// OK rewrites the file as a full licence. A connection error opens the settings
			// dialog. Every other value, ERROR_MAQUINA and ERROR_FALTAN_PAR included, is passed to
			// dialogoLicencias as the day count, with an empty password.
			if (resultado == Utilidades.OK) {
				creaArchivoLicencia(contexto, usuario, false);
				mOnLicenComp.onLicenciaCompletada(true);
			} else {
				if (resultado == Utilidades.ERROR_CONEX_INTERNET) {
					dialogoAjustesConexionEval(contexto);
				} else {
					dialogoLicencias(contexto, usuario, "", false, 1, true, resultado, false);
				}
			}
		}
	}

	/**
	 * Returns this device's licence to the server. revocPref is true when started from
	 * revocaLicencia and false when a trial has expired; it decides both whether a progress dialog
	 * appears and which listener gets the result.
	 */
	private class revocarLicBackgroundTask extends AsyncTask<Void, Void, Integer> {
		String usuario, claveUUIDMaq;
		Context contexto;
		HttpClient httpCliente = Utilidades.creaClienteHttp();
		ProgressDialog dialogoConectando;
		boolean revocPref; //Nos hablan desde preferencias o por que el licencia eval ha cadcado

		private revocarLicBackgroundTask(Context contexto, String usuario, boolean revocPref) {
			// The machine uid is computed in the constructor, on the thread that creates the task.
			claveUUIDMaq = generaUUID(contexto);
			this.contexto = contexto;
			this.usuario = usuario;
			this.revocPref = revocPref;
			if (revocPref) {
				dialogoConectando = new ProgressDialog(contexto);
				dialogoConectando.setMessage(contexto.getResources().getString(R.string.conectando));
				dialogoConectando.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			try {
				//Login
				String url = "https://www.licencias-app.example/api/verbo/1/login.xml?email=" + usuario;
				HttpGet get = new HttpGet(url);

				HttpResponse httpRespuesta = httpCliente.execute(get);
				StatusLine estado = httpRespuesta.getStatusLine();
				int statusCode = estado.getStatusCode();
				if (statusCode == 200) {
					String respuesta = EntityUtils.toString(httpRespuesta.getEntity());
					String claveSesion = respuesta.split("<session_key>")[1].split("</session_key>")[0];
					//Revocamos lic
					url = "https://www.licencias-app.example/api/verbo/1/revoke_licence.xml?" +
							"machine_uid=" + claveUUIDMaq +
							"&info=" + cadenaUUID(contexto);
					HttpGet getEval = new HttpGet(url);
					httpRespuesta = httpCliente.execute(getEval);

					estado = httpRespuesta.getStatusLine();
					statusCode = estado.getStatusCode();
					cierraConexion(httpCliente);
					if (statusCode == 200) {
						respuesta = EntityUtils.toString(httpRespuesta.getEntity());
						return Utilidades.OK;
					} else {
						return Utilidades.ERROR_MAQUINA;
					}
				} else {
					cierraConexion(httpCliente);
					return Utilidades.ERROR_FALTAN_PAR;
				}
			} catch (Exception e) {
				cierraConexion(httpCliente);
				return Utilidades.ERROR_CONEX_INTERNET;
			}
		}
		@Override
		protected void onPostExecute(Integer respuesta){
			// A progress dialog exists only when revocPref was true, hence the null check.
			if (dialogoConectando != null) {
				dialogoConectando.dismiss();
			}
			if (revocPref) {
				mOnLicenRevoc.onLicenciaRevocada(respuesta);
			} else {
				mOnLicenComp.onLicenciaCompletada(false);
			}
		}
	}

	/**
	 * An idle time of 0 ms closes every idle connection at once. Any error is ignored so that
	 * cleanup never replaces the task's result.
	 */
	private void cierraConexion(HttpClient httpCliente) {
		try {
			httpCliente.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
		} catch (Exception e) {}
	}

	/**
	 * Writes the uppercase MD5 of the machine key, the trial marker when eval is true, and the
	 * current millis. It then saves the user and the same millis in preferences. Both stores must
	 * stay in step, because getClaveLicenciaGen recomputes from the stored millis; changing only
	 * one makes the next check fail. Exceptions are dropped, so callers cannot tell whether
	 * anything was stored.
	 */
	private void creaArchivoLicencia(Context contexto, String usuario, boolean eval) {
		FileOutputStream fos;
		try {
			fos = contexto.openFileOutput(APP_ARCH_LICENCIA, Context.MODE_PRIVATE);
			long fechaLicencia = System.currentTimeMillis();
			String claveMaquina = generaClaveMaquina(contexto);
			String claveLicencia;
			if (eval) {
				claveLicencia = Utilidades.md5(claveMaquina + contexto.getResources().getString(R.string.licenciaEvaluacion) + fechaLicencia).toUpperCase(contexto.getResources().getConfiguration().locale);
			} else {
				claveLicencia = Utilidades.md5(claveMaquina + fechaLicencia).toUpperCase(contexto.getResources().getConfiguration().locale);
			}

			fos.write(claveLicencia.getBytes());
			fos.close();
			SharedPreferences prefLicencia = contexto.getSharedPreferences(Utilidades.ARCH_PREF_LICENCIA, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefLicencia.edit();
			editor.putString(contexto.getResources().getString(R.string.usuario), usuario);
			editor.putLong(FECHA_LICENCIA, fechaLicencia);
			editor.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the key file and clears the whole ARCH_PREF_LICENCIA preferences file, stored user
	 * and timestamp included. Errors are ignored.
	 */
	public static void borraArchivoLicencia(Context contexto) {
		try {
			contexto.deleteFile(APP_ARCH_LICENCIA);
			SharedPreferences arch = contexto.getSharedPreferences(Utilidades.ARCH_PREF_LICENCIA, Context.MODE_PRIVATE);
			arch.edit().clear().commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the info parameter from the device id, the SIM serial (empty when null), the Android
	 * ID and a fixed suffix. Uri.encode makes it safe inside a query string. If the telephony
	 * calls throw, the device id becomes empty.
	 */
	private String cadenaUUID(Context c) {
		final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId;
		String simSerial = "";
		try {
			// Concatenating with "" turns a null device id into the text "null" and not an empty
			// string.
			deviceId = "" + tm.getDeviceId();
			simSerial = simSerial + ((tm.getSimSerialNumber()) == null ? "" : tm.getSimSerialNumber());
		} catch (Exception e) {
			deviceId = "";
		}
		final String androidId = "" + android.provider.Settings.Secure.getString(
				c.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		return Uri.encode(deviceId + simSerial + androidId + " Android 1.2.10");
	}

	/**
	 * Builds a device fingerprint. The Android ID hash forms the high 64 bits of a UUID. For the
	 * low 64 bits, the device id hash is shifted left 32 bits and ORed with the SIM serial hash.
	 * Any change in these identifiers changes the result and every key derived from it.
	 */
	public static String generaUUID(Context c) {
		final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice, tmSerial, androidId;
		String uuid;
		try {
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
		} catch (Exception e) {
			tmDevice = "";
			tmSerial = "";
		}
		androidId = "" + android.provider.Settings.Secure.getString(c.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		uuid = deviceUuid.toString();
		// UUID.toString gives 36 characters with four hyphens; removing them leaves 32 hex digits,
		// which are then uppercased.
		uuid = uuid.replaceAll("[-+.^:,]","");
		return uuid.toUpperCase(c.getResources().getConfiguration().locale);
	}

	/**
	 * Splits the 32-character uuid into quarters at [0,8), [8,16), [16,24) and [24,32). It then
	 * nests two MD5 calls over the rearranged quarters and fixed literals, and uppercases the
	 * result. The output depends only on the device identifiers, which is what ties the local
	 * licence file to this device.
	 */
	public static String generaClaveMaquina(Context c) {
		String uuid = generaUUID(c);
		String cad1 = uuid.substring(0, uuid.length()/4);
		String cad2 = uuid.substring(uuid.length()/4, uuid.length()/2);
		String cad3 = uuid.substring(uuid.length()/2, uuid.length()/2 + uuid.length()/4);
		String cad4 = uuid.substring(uuid.length()/2 + uuid.length()/4, uuid.length());

		String clave = Utilidades.md5("/-g[" + cad2 +
				Utilidades.md5(cad1 + "3vnm7" + cad4) + "icvn2" + cad3).toUpperCase(c.getResources().getConfiguration().locale);
		return clave;
	}

	/**
	 * Reads only the first line. If the file is missing or unreadable, the exception is caught and
	 * the empty string is returned.
	 */
	private String getClaveLicenciaArch(Context c) {
		String linea = "";
		try {
			FileInputStream fis = c.openFileInput(APP_ARCH_LICENCIA);
			BufferedReader fin = new BufferedReader(new InputStreamReader(fis));
			linea = fin.readLine();
		} catch (Exception e){}
		return linea;
	}

	/**
	 * eval is "" for a full licence and the licenciaEvaluacion string for a trial. A missing
	 * timestamp defaults to 0 and the key is still computed.
	 */
	private String getClaveLicenciaGen(Context c, String eval) {
		String claveMaq = generaClaveMaquina(c);
		SharedPreferences arch = c.getSharedPreferences(Utilidades.ARCH_PREF_LICENCIA, Context.MODE_PRIVATE);
		long fechaLicencia = arch.getLong(FECHA_LICENCIA, 0);
		String licencia = Utilidades.md5(claveMaq + eval + fechaLicencia).toUpperCase(c.getResources().getConfiguration().locale);
		return licencia;
	}

	/**
	 * Signup: logs in with the email, then calls signup with the URL-encoded password and the app
	 * language code.
	 */
	private class conectaApiSingupBackgroundTask extends AsyncTask<Void, Void, Integer> {
		String usuario, contras;
		Context contexto;
		HttpClient httpCliente = Utilidades.creaClienteHttp();
		ProgressDialog dialogoConectando;
		String claveSesion = "";

		private conectaApiSingupBackgroundTask(Context contexto, String usuario, String contras) {
			this.contexto = contexto;
			this.usuario = usuario;
			this.contras = contras;

			dialogoConectando = new ProgressDialog(contexto);
			dialogoConectando.setMessage(contexto.getResources().getString(R.string.conectando));
			dialogoConectando.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				//Login
				String url = "https://www.licencias-app.example/api/verbo/1/login.xml?email=" + usuario;
				HttpGet get = new HttpGet(url);

				HttpResponse httpRespuesta = httpCliente.execute(get);
				StatusLine estado = httpRespuesta.getStatusLine();
				int statusCode = estado.getStatusCode();
				if (statusCode == 200) {
					String respuestaServer = EntityUtils.toString(httpRespuesta.getEntity());
					claveSesion = respuestaServer.split("<session_key>")[1].split("</session_key>")[0];
					if (!claveSesion.equals("")) {
						String idiomaCodigo = Principal.misPreferencias.getIdiomaApli().getLanguage();
						// URLEncoder keeps characters such as spaces or & from breaking the query;
						// for example, "a b&c" becomes "a+b%26c".
						url = "https://www.licencias-app.example/api/verbo/1/signup.xml?password=" + URLEncoder.encode(String.valueOf(contras), "UTF-8") + "&language_code=" + idiomaCodigo;
						HttpGet getActivacion = new HttpGet(url);
						httpRespuesta = httpCliente.execute(getActivacion);
						estado = httpRespuesta.getStatusLine();
						statusCode = estado.getStatusCode();
						cierraConexion(httpCliente);
						// 200 means the account was created and 403 that the email is already
						// registered.
						if (statusCode == 200) {
							return Utilidades.OK;
						} else if (statusCode == 403) {
							return Utilidades.ERROR_EMAIL_USO;
						} else {
							return Utilidades.ERROR_OTRO;
						}
					}
				}
			} catch(Exception e){
			}
			// Fall-through for a non-200 login, an empty session key or any exception; 400 matches
			// neither OK nor ERROR_EMAIL_USO, so onPostExecute shows the cannot-reach-server
			// message.
			cierraConexion(httpCliente);
			return 400;
		}

		@Override
		protected void onPostExecute(Integer resultado){
			dialogoConectando.dismiss();
			// On success the user is asked about mailings; either answer continues to the
			// after-signup licence dialog.
			if (resultado == Utilidades.OK) {
				AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == AlertDialog.BUTTON_POSITIVE) {
							try {
								// get() waits for the mailing request's result before the code
								// goes on; that result and any exception are ignored.
								new AceptaContactoAsyncTask(contexto, usuario).execute().get();
							} catch (Exception e) {
							}
						}
						// The class comparison is exact, so a subclass of Login does not get
						// setEntrar.
						if (contexto.getClass().equals(Login.class)) {
							((Login) contexto).setEntrar();
						}
						dialogoLicencias(contexto, usuario, contras, false, 1, true, 0, true);
					}
				};
				builder.setCancelable(false);
				builder.setTitle(R.string.licencia).setIcon(R.drawable.ic_launcher).setMessage(R.string.recibir_info)
						.setPositiveButton(R.string.si, listener)
						.setNegativeButton(R.string.no, listener);
				builder.show();
			} else if (resultado == Utilidades.ERROR_EMAIL_USO) {
				mOnLicenComp.onLicenciaCompletada(false);
				Toast.makeText(contexto, contexto.getResources().getString(R.string.ya_existe_email), Toast.LENGTH_SHORT).show();
			}
			else {
				mOnLicenComp.onLicenciaCompletada(false);
				Toast.makeText(contexto, contexto.getResources().getString(R.string.no_conectar_con_servidor), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Records mailing consent after a fresh login. Its only visible effect is the progress dialog.
	 */
	private class AceptaContactoAsyncTask extends AsyncTask<Void, Void, Integer> {
		String usuario;
		Context contexto;
		HttpClient httpCliente = Utilidades.creaClienteHttp();
		ProgressDialog dialogoConectando;

		private AceptaContactoAsyncTask(Context contexto, String usuario) {
			this.contexto = contexto;
			this.usuario = usuario;

			dialogoConectando = new ProgressDialog(contexto);
			dialogoConectando.setMessage(contexto.getResources().getString(R.string.conectando));
			dialogoConectando.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				//Login
				String url = "https://www.licencias-app.example/api/verbo/1/login.xml?email=" + usuario;
				HttpGet get = new HttpGet(url);

				HttpResponse httpRespuesta = httpCliente.execute(get);
				StatusLine estado = httpRespuesta.getStatusLine();
				int statusCode = estado.getStatusCode();
				if (statusCode == 200) {
					String respuestaServer = EntityUtils.toString(httpRespuesta.getEntity());
					String claveSesion = respuestaServer.split("<session_key>")[1].split("</session_key>")[0];
					if (!claveSesion.equals("")) {
						String idiomaCodigo = Principal.misPreferencias.getIdiomaApli().getLanguage();
						url = "https://www.licencias-app.example/api/verbo/1/accept_mailing.xml?" +
								"language_code=" + idiomaCodigo;
						HttpGet getActivacion = new HttpGet(url);
						httpRespuesta = httpCliente.execute(getActivacion);
						estado = httpRespuesta.getStatusLine();
						statusCode = estado.getStatusCode();
						respuestaServer = EntityUtils.toString(httpRespuesta.getEntity());
						cierraConexion(httpCliente);
						if (statusCode == 200) {
							return Utilidades.OK;
						} else {
							return Utilidades.ERROR_OTRO;
						}
					}
				}
			} catch(Exception e){}
			cierraConexion(httpCliente);
			return 400;
		}

		@Override
		protected void onPostExecute(Integer resultado){
			dialogoConectando.dismiss();
		}
	}

	/**
	 * Public entry point for account creation; the outcome arrives through the completion listener
	 * or the after-signup dialog.
	 */
	public void crearCuenta(Context contexto, String usuario, String contras) {
		new conectaApiSingupBackgroundTask(contexto, usuario, contras).execute();
	}

	/**
	 * Before a trial is created, asks whether this machine already started one. It keeps the
	 * licence dialog and two of its views so it can update them in place.
	 */
	private class ComprobarEvaAnteriorAsyncTask extends AsyncTask<Void, Void, Integer> {
		Context contexto;
		HttpClient httpCliente = Utilidades.creaClienteHttp();
		ProgressDialog dialogoConectando;
		String usuario, contras;
		AlertDialog dialogo;
		TextView tvMensaje;
		/**
		 * Receives the try button, which is a TextView subclass, so its label and click action can
		 * be replaced below.
		 */
		TextView tvPrueba;

		private ComprobarEvaAnteriorAsyncTask(Context contexto, AlertDialog dialogo, String usuario, String contras, TextView tvMensaje, TextView tvPrueba) {
			this.contexto = contexto;
			this.usuario = usuario;
			this.contras = contras;
			this.dialogo = dialogo;
			this.tvMensaje = tvMensaje;
			this.tvPrueba = tvPrueba;
			dialogoConectando = new ProgressDialog(contexto);
			dialogoConectando.setMessage(contexto.getResources().getString(R.string.conectando));
			dialogoConectando.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				//Comprobamos si la máquina empezó alguna evaluación
				String url = "https://www.licencias-app.example/api/verbo/1/check_machine_used.xml?" +
						"machine_uid=" + generaUUID(contexto);
				HttpGet getEval = new HttpGet(url);
				HttpResponse httpRespuesta = httpCliente.execute(getEval);
				StatusLine estado = httpRespuesta.getStatusLine();
				int statusCode = estado.getStatusCode();
				cierraConexion(httpCliente);
				if (statusCode == 200) {
					String respuesta = EntityUtils.toString(httpRespuesta.getEntity());
					// A result of "no" means the machine never ran a trial (OK); any other text is
					// mapped to ERROR_OTRO, meaning a trial was already used.
					String result = respuesta.split("<result>")[1].split("</result>")[0];
					if (result.equals("no"))
						return Utilidades.OK;
					else
						return Utilidades.ERROR_OTRO;
				} else {
					return Utilidades.ERROR_SERVIDOR;
				}
			} catch (Exception e) {
				cierraConexion(httpCliente);
				return Utilidades.ERROR_CONEX_INTERNET;
			}
		}

		@Override
		protected void onPostExecute(Integer resultado){
			dialogoConectando.dismiss();
			// Connection or server errors open the settings dialog, which reports failure. OK
			// closes the licence dialog and opens the trial form. Otherwise the dialog stays, its
			// message changes, and the try button becomes a contact link.
			if (resultado == Utilidades.ERROR_CONEX_INTERNET || resultado == Utilidades.ERROR_SERVIDOR) {
				dialogoAjustesConexionEval(contexto);
			} else if (resultado == Utilidades.OK) {
				dialogo.cancel();
				dialogoLicenciaEvalInfo(contexto, usuario, contras);
			} else {
				tvMensaje.setText(contexto.getResources().getString(R.string.ya_probado_verbo));
				tvPrueba.setText(contexto.getResources().getString(R.string.contacta_con_nosotros));
				tvPrueba.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contexto.getResources().getString(R.string.link_contacto)));
						contexto.startActivity(intent);
					}
				});
			}
		}
	}


	/**
	 * Creates a trial licence, then activates this machine. The four form fields are joined with
	 * hyphens, so "A", "B", "C", "D" become "A-B-C-D" before URL encoding.
	 */
	private class EnviaLicEvalInfoAsyncTask extends AsyncTask<Void, Void, Integer> {
		String usuario, contras, nombre, perfil, centro, respuesta;
		Context contexto;
		HttpClient httpCliente = Utilidades.creaClienteHttp();
		ProgressDialog dialogoConectando;
		String claveSesion = "";

		private EnviaLicEvalInfoAsyncTask(Context contexto, String usuario, String contras, String nombre, String perfil, String centro, String respuesta) {
			this.contexto = contexto;
			this.usuario = usuario;
			this.contras = contras;
			this.nombre = nombre;
			this.perfil = perfil;
			this.centro = centro;
			this.respuesta = respuesta;

			dialogoConectando = new ProgressDialog(contexto);
			dialogoConectando.setMessage(contexto.getResources().getString(R.string.conectando));
			dialogoConectando.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				//Login
				String url = "https://www.licencias-app.example/api/verbo/1/login.xml?email=" + usuario;
				HttpGet get = new HttpGet(url);

				HttpResponse httpRespuesta = httpCliente.execute(get);
				StatusLine estado = httpRespuesta.getStatusLine();
				int statusCode = estado.getStatusCode();
				if (statusCode == 200) {
					String respuestaServer = EntityUtils.toString(httpRespuesta.getEntity());
					claveSesion = respuestaServer.split("<session_key>")[1].split("</session_key>")[0];
					if (!claveSesion.equals("")) {
						String idiomaCodigo = Principal.misPreferencias.getIdiomaApli().getLanguage();
						String info = nombre + "-" + perfil + "-" + centro + "-" + respuesta;
						String infoCodificada = URLEncoder.encode(info, "UTF-8");

						String contrasEncript = Utilidades.md5Salt(contras) + claveSesion;
						url = "https://www.licencias-app.example/api/verbo/1/create_eval_licence.xml?" +
								"machine_uid=" + generaUUID(contexto) +
								"&language_code=" + idiomaCodigo +
								"&info=" + infoCodificada +
								"&pass=" + Utilidades.md5(contrasEncript) +
								"&platform=android";
						HttpGet getActivacion = new HttpGet(url);
						httpRespuesta = httpCliente.execute(getActivacion);
						estado = httpRespuesta.getStatusLine();
						statusCode = estado.getStatusCode();
						respuestaServer = EntityUtils.toString(httpRespuesta.getEntity());
						// Activation is attempted only if the trial was created; a 403 from either
						// call is mapped to ERROR_EMAIL_USO.
						if (statusCode == 200) {
							//Una vez activada enviamos la machina
							url = "https://www.licencias-app.example/api/verbo/1/activate_licence.xml?" +
									"machine_uid=" + generaUUID(contexto) +
									"&activation_code=" + 0 +
									"&pass=" + Utilidades.md5(contrasEncript) +
									"&platform=android" +
									"&info=" + cadenaUUID(contexto);
							HttpGet getMaquina = new HttpGet(url);
							httpRespuesta = httpCliente.execute(getMaquina);
							estado = httpRespuesta.getStatusLine();
							statusCode = estado.getStatusCode();
							respuestaServer = EntityUtils.toString(httpRespuesta.getEntity());
							cierraConexion(httpCliente);
							if (statusCode == 200) {
								return Utilidades.OK;
							} else if (statusCode == 403) {
								return Utilidades.ERROR_EMAIL_USO;
							} else {
								return Utilidades.ERROR_OTRO;
							}
						} else if (statusCode == 403) {
							cierraConexion(httpCliente);
							return Utilidades.ERROR_EMAIL_USO;
						} else {
							cierraConexion(httpCliente);
							return Utilidades.ERROR_OTRO;
						}
					}
				}
			} catch (Exception e) {
			}
			cierraConexion(httpCliente);
			return 400;
		}

		@Override
		protected void onPostExecute(Integer resultado){
			dialogoConectando.dismiss();
			// Stores a trial key, then shows the trial dialog with the full period, so choosing to
			// continue reports nuevoPeriodo false.
			if (resultado == Utilidades.OK) {
				creaArchivoLicencia(contexto, usuario, true);
				dialogoLicencias(contexto, usuario, "", false, 1, true, contexto.getResources().getInteger(R.integer.periodo_eval), false);
			} else if (resultado == Utilidades.ERROR_EMAIL_USO) {
				 Toast.makeText(contexto, contexto.getResources().getString(R.string.ya_existe_email), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(contexto, contexto.getResources().getString(R.string.no_conectar_con_servidor), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Activation with a code the user typed; unlike the other tasks, it shows no progress dialog
	 * of its own.
	 */
	private class ComprobarCodActivacionBackgroundTask extends AsyncTask<Void, Void, Integer> {
		Context contexto;
		HttpClient httpCliente;
		String codAct, usuario, contras, respuesta, claveSesion;
		boolean activacion;


		private ComprobarCodActivacionBackgroundTask(Context c, String codAct, String usuario, String contras) {
			contexto = c;
			httpCliente = Utilidades.creaClienteHttp();
			this.codAct = codAct;
			this.usuario = usuario;
			this.contras = contras;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			String url, contrasEncript;
			StatusLine estado;
			int statusCode;
			try {
				//Login
				url = "https://www.licencias-app.example/api/verbo/1/login.xml?email=" + usuario;
				HttpGet get = new HttpGet(url);

				HttpResponse httpRespuesta = httpCliente.execute(get);
				estado = httpRespuesta.getStatusLine();
				statusCode = estado.getStatusCode();
				if (statusCode == 200) {
					respuesta = EntityUtils.toString(httpRespuesta.getEntity());
					String claveSesion = respuesta.split("<session_key>")[1].split("</session_key>")[0];
					contrasEncript = Utilidades.md5Salt(contras) + claveSesion;
					url = "https://www.licencias-app.example/api/verbo/1/activate_licence.xml?" +
							"machine_uid=" + generaUUID(contexto) +
							"&activation_code=" + (codAct.equals("")?"0":codAct) +
							"&pass=" + Utilidades.md5(contrasEncript) +
							"&platform=android" +
							"&info=" + cadenaUUID(contexto);
					HttpGet getActivacion = new HttpGet(url);
					httpRespuesta = httpCliente.execute(getActivacion);
					estado = httpRespuesta.getStatusLine();
					statusCode = estado.getStatusCode();
					// This path returns without closing connections; onPostExecute closes them for
					// every result.
					if (statusCode == 200) {
						return Utilidades.OK;
					} else if (statusCode == 401) {
						return Utilidades.ERROR_USUARIO_CONTRAS;
					} else if (statusCode == 402) {
						return Utilidades.PAGO_NECESARIO;
					} else {
						return Utilidades.ERROR_OTRO;
					}
				} else {
					cierraConexion(httpCliente);
					return Utilidades.ERROR_OTRO;
				}
			} catch (UnknownHostException e) {
				cierraConexion(httpCliente);
				return Utilidades.ERROR_CONEX_INTERNET;
			} catch (Exception e){
				cierraConexion(httpCliente);
				return Utilidades.ERROR_OTRO;
			}
		}

		@Override
		protected void onPostExecute(Integer resultado){
			// On success a full key is stored, success is reported, and the login progress is
			// closed if still showing.
			if (resultado == Utilidades.OK) {
					creaArchivoLicencia(contexto, usuario, false);
					mOnLicenComp.onLicenciaCompletada(true);
					if (dialogoLogin != null && dialogoLogin.isShowing()) {
						dialogoLogin.cancel();
					}
					cierraConexion(httpCliente);
			} else {
				String mensaje;
				// 402 means the code was not accepted, and a connection error gets the server
				// message; everything else, 401 and ERROR_OTRO included, shows the wrong email or
				// password message.
				if (resultado == Utilidades.PAGO_NECESARIO) {
					mensaje = contexto.getResources().getString(R.string.codigo_activacion_no_valido);
				} else if (resultado == Utilidades.ERROR_CONEX_INTERNET) {
					mensaje = contexto.getResources().getString(R.string.no_conectar_con_servidor);
				} else {
					mensaje = contexto.getResources().getString(R.string.email_contras_incorrectos);
				}
				cierraConexion(httpCliente);
				Toast.makeText(contexto, mensaje, Toast.LENGTH_SHORT).show();
				mOnLicenComp.onLicenciaCompletada(false);
			}
		}
	}
}

/*
 * Drives a sign-in screen that switches among three modes (logging in, creating an account and
 * recovering a password) by showing or hiding views and relabelling one action button.
 * EntrarClickListener reads the button's current text to pick the action, so every mode switch
 * must set that text. compruebaBotonEntrar recomputes the button's look whenever a field's text or
 * a password layout's visibility changes. Login and account creation hand the credentials to
 * Licencia and, on success, finish with RESULT_OK. A settings dialog edits the language and proxy
 * values held in Principal.misPreferencias.
 */
package es.velrabex.verbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

public class Login extends Activity {
	
	/**
	 * The input layouts and their edit texts are looked up once in onCreate. The layouts'
	 * visibility tells compruebaBotonEntrar which fields the current mode needs.
	 */
	TextInputLayout tIUsuario;
	EditText eTUsuario;
	TextInputLayout tIContras;
	EditText eTContras;
	TextInputLayout tIConfirmContras;
	EditText eTConfirmContras;
	Button entrar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so the no-title
		// and fullscreen settings come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login);
		
		this.tIUsuario = findViewById(R.id.ti_usuario);
        this.tIContras = findViewById(R.id.ti_contras);
        this.tIConfirmContras = findViewById(R.id.ti_confirm_contras);
		
		this.eTUsuario = findViewById(R.id.et_usuario);
		this.eTContras = findViewById(R.id.et_contras);
		// The password fields take the username field's typeface so that all three fields render
		// alike.
		this.eTContras.setTypeface(this.eTUsuario.getTypeface());
		this.eTConfirmContras = findViewById(R.id.et_confirm_contras);
		this.eTConfirmContras.setTypeface(this.eTUsuario.getTypeface());
		LinearLayout linearLayout = findViewById(R.id.fondo);
		final TextView noRecuerdo = findViewById(R.id.tv_no_recuerdo);
		TextView politicaCondiciones = findViewById(R.id.tv_condiciones_uso);
		TextView politicaPrivacidad = findViewById(R.id.tv_politica_privacidad);
		ImageView config = findViewById(R.id.iv_config);
		this.entrar = findViewById(R.id.bt_entrar);
		LinearLayout ll_creaCuenta = findViewById(R.id.ll_crea_cuenta);
		final LinearLayout ll_yaTengoCuenta = findViewById(R.id.ll_ya_tengo_cuenta);
		final LinearLayout ll_condiciones = findViewById(R.id.ll_condiciones);
		final TextView tV_AceptasCondiciones = findViewById(R.id.tv_aceptas_condiciones);
		final Button cancelar = findViewById(R.id.bt_cancelar);
		final TextView creaUna = findViewById(R.id.tv_crea_una);
		final TextView entraCuenta = findViewById(R.id.tv_entra_cuenta);

		
		// Prefill the username from the preference file, under the key held in R.string.usuario.
		// With nothing stored, the field starts empty.
		SharedPreferences arch = getSharedPreferences(
				Utilidades.ARCH_PREF_LICENCIA, Context.MODE_PRIVATE);
		String nombreUsuario = arch.getString(
				getResources().getString(R.string.usuario), "");
		this.eTUsuario.setText(nombreUsuario);

		// Tapping the background hides the soft keyboard. Returning false leaves the event
		// unconsumed, so normal touch handling continues.
		linearLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		        return false;
			}
		});

		politicaCondiciones.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = 
						new Intent(Intent.ACTION_VIEW,
								Uri.parse(getResources().getString(R.string.link_condiciones)));
				startActivity(browserIntent);
			}
		});

		politicaPrivacidad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = 
						new Intent(Intent.ACTION_VIEW,
								Uri.parse(getResources().getString(R.string.link_politica)));
				startActivity(browserIntent);
			}
		});
		
		config.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogoConfig();
			}
		});

		// The listener's fields call findViewById when it is constructed, so it must be created
		// after setContentView, as here.
		View.OnClickListener entrarclickListener = new EntrarClickListener();
		this.entrar.setOnClickListener(entrarclickListener);
		
		// Switch to create-account mode: the confirm field appears and the button reads
		// crear_cuenta. The IME options make the keyboard move from the password to the confirm
		// field and finish there.
		creaUna.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ll_creaCuenta.setVisibility(View.GONE);
				ll_yaTengoCuenta.setVisibility(View.VISIBLE);
				noRecuerdo.setVisibility(View.GONE);
				ll_condiciones.setVisibility(View.VISIBLE);
				tV_AceptasCondiciones.setVisibility(View.VISIBLE);
				entrar.setText(getResources()
						.getString(R.string.crear_cuenta));
				compruebaBotonEntrar();
				tIConfirmContras.setVisibility(View.VISIBLE);
				eTContras.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				eTConfirmContras.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}
		});
        
        // Each password layout keeps its last seen visibility in its tag. Its global layout
        // listener re-runs compruebaBotonEntrar only when the visibility differs, since showing or
        // hiding a field fires no text watcher. For example, creaUna calls compruebaBotonEntrar
        // while the confirm field is still GONE; the next layout pass sees VISIBLE and re-checks
        // with the confirm field required.
        this.tIConfirmContras.setTag(this.tIConfirmContras.getVisibility());
        this.tIConfirmContras.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
                // The tag holds an Integer, which is unboxed here so the comparison is by value.
                if((Integer) tIConfirmContras.getTag() != tIConfirmContras.getVisibility()) {
                	tIConfirmContras.setTag(tIConfirmContras.getVisibility());
                	compruebaBotonEntrar();
                }
			}
        });

        this.tIContras.setTag(this.tIContras.getVisibility());
        this.tIContras.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
                if((Integer) tIContras.getTag() != tIContras.getVisibility()) {
                	tIContras.setTag(tIContras.getVisibility());
                	compruebaBotonEntrar();
                }
			}
        });

        // Return to login mode; setEntrar repeats these same steps.
        entraCuenta.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tIConfirmContras.setVisibility(View.GONE);
				eTContras.setImeOptions(EditorInfo.IME_ACTION_DONE);
				ll_creaCuenta.setVisibility(View.VISIBLE);
				ll_yaTengoCuenta.setVisibility(View.GONE);
				noRecuerdo.setVisibility(View.VISIBLE);
				ll_condiciones.setVisibility(View.GONE);
				tV_AceptasCondiciones.setVisibility(View.GONE);
				entrar.setText(getResources()
						.getString(R.string.entrar));
				compruebaBotonEntrar();
			}
		});
		
        // Switch to recovery mode: the password layout is hidden so only the email is needed, and
        // a cancel button appears.
        noRecuerdo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tIContras.setVisibility(View.GONE);
				eTUsuario.setImeOptions(EditorInfo.IME_ACTION_DONE);
				noRecuerdo.setVisibility(View.GONE);
				ll_creaCuenta.setVisibility(View.GONE);
				cancelar.setVisibility(View.VISIBLE);
				entrar.setText(getResources().getString(R.string.recuperar));
				compruebaBotonEntrar();
			}
		});
        
        // Undo recovery mode. No direct re-check is needed here, because making the password
        // layout visible triggers its layout listener, which calls compruebaBotonEntrar.
        cancelar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tIContras.setVisibility(View.VISIBLE);
				eTContras.setImeOptions(EditorInfo.IME_ACTION_DONE);
				eTUsuario.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				noRecuerdo.setVisibility(View.VISIBLE);
				ll_creaCuenta.setVisibility(View.VISIBLE);
				cancelar.setVisibility(View.GONE);
				entrar.setText(getResources().getString(R.string.entrar));
			}
		});

		// Each of the three text watchers re-evaluates the button after any edit.
		this.eTUsuario.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				compruebaBotonEntrar();
			}
		});

		this.eTContras.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				compruebaBotonEntrar();
			}
		});

		this.eTConfirmContras.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				compruebaBotonEntrar();
			}
		});

	}
	
	private Resources geResources() {
		return getResources();
	}

	
	private void compruebaBotonEntrar() {
		boolean correoCompleto = eTUsuario.getText().length() > 0 ? true : false;
		boolean contrasRellena = eTContras.getText().length() > 0 ? true : false;
		boolean confirmaContrasRellena = eTConfirmContras.getText().length() > 0 ? true : false;
		if(correoCompleto &&
				((tIConfirmContras.getVisibility() == View.VISIBLE &&
				contrasRellena && confirmaContrasRellena) ||
				(tIConfirmContras.getVisibility() == View.GONE &&
				(tIContras.getVisibility() == View.VISIBLE &&
				contrasRellena ||
				tIContras.getVisibility() == View.GONE) ))) {
			this.habilitaBoton(this.entrar, true);
		} else {
			this.habilitaBoton(this.entrar, false);
		}
	}
	
	/**
	 * Swaps the button between the green shadow with white text and the plain shadow with grey
	 * text. setBackground exists only from Jelly Bean, so older releases use
	 * setBackgroundDrawable.
	 */
	private void habilitaBoton(Button boton, boolean disponible) {
		Drawable sombra;
		int color;
		if(disponible) {
			sombra = getResources().getDrawable(R.drawable.sombra_boton_login_verde);
			color = getResources().getColor(R.color.blanco);
		} else {
			sombra = getResources().getDrawable(R.drawable.sombra_boton_login);
			color = getResources().getColor(R.color.gris);
		}
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			boton.setBackground(sombra);
		} else {
			boton.setBackgroundDrawable(sombra);
		}
		boton.setTextColor(color);
		boton.setEnabled(true);
	}

	/**
	 * Runs the action chosen by the button's current text, which is compared with the entrar,
	 * crear_cuenta and recuperar strings; any other text only restores the button. Its fields
	 * repeat the activity's view lookups when the listener is constructed.
	 */
	public class EntrarClickListener implements View.OnClickListener {
		final TextInputLayout tIContras = findViewById(R.id.ti_contras);
		final EditText eTUsuario = findViewById(R.id.et_usuario);
		final EditText eTContras = findViewById(R.id.et_contras);
		final EditText eTConfirmContras = findViewById(R.id.et_confirm_contras);
		final Button entrar = findViewById(R.id.bt_entrar);
		@Override
		public void onClick(View v) {
			String usuario = eTUsuario.getText().toString().replaceAll("\\s+","");

			if(usuario.equals("") || !Utilidades.esEmailValido(usuario)) {
				if(usuario.equals("")) {
					Toast.makeText(Login.this,
							getResources().getString(R.string.introduzca_correo), 
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(Login.this, 
							getResources().getString(R.string.introduzca_correo_valido), 
							Toast.LENGTH_SHORT).show();
				}
				return;
			}

			// The button is shown as unavailable while a request runs; later steps restore its
			// look.
			habilitaBoton(entrar, false);

			if(entrar.getText().toString().equals(geResources().getString(R.string.entrar))) {
				// The email is saved before the credentials are checked, so it is prefilled next
				// time even if the check fails.
				SharedPreferences arch = getSharedPreferences(
						Utilidades.ARCH_PREF_LICENCIA, Context.MODE_PRIVATE);
				SharedPreferences.Editor preferencesEditor = arch.edit();
				preferencesEditor.putString(
						getResources().getString(R.string.usuario), 
						usuario);
				preferencesEditor.commit();
				
				String contras = eTContras.getText().toString();
	
				// An empty password stops here with a message. Otherwise Licencia checks the
				// credentials while a progress dialog is shown, and that dialog is passed along
				// with them.
				if(!contras.equals("")) {
					//Dialogo de comprobación de licencia
					final ProgressDialog pDialog = new ProgressDialog(Login.this);
					pDialog.setMessage(getResources().getString(R.string.comprobando_licencia));
					pDialog.show();				
					Licencia licencia = new Licencia();
					licencia.setOnLicenciaCompletadaListener(
							new Licencia.OnLicenciaCompletadaListener() {
								
								// The one-argument callback forwards its result as both arguments.
								// A success therefore also sets the comprobarActs extra to true,
								// and a failure sets it to false.
								@Override
								public void onLicenciaCompletada(boolean resultado) {
									onLicenciaCompletada(resultado, resultado);
								}

								@Override
								public void onLicenciaCompletada(boolean resultado, boolean comprobarActs) {
									// On success the caller receives RESULT_OK with the
									// extraComprobarActs flag and this screen closes. On failure
									// the screen stays open with the button restored.
									habilitaBoton(entrar, true);
									if(resultado) {
										Intent intent = new Intent();
										intent.putExtra(Utilidades.extraComprobarActs, comprobarActs);
										setResult(Activity.RESULT_OK, intent);
										finish();
									}
								}
							});
					licencia.compruebaUsuarioContras(Login.this, usuario, contras, pDialog);
				} else {
					habilitaBoton(entrar, true);
					Toast.makeText(Login.this, 
							getResources().getString(R.string.introduzca_contras), 
							Toast.LENGTH_SHORT).show();
				}
			} else if(entrar.getText().toString().equals(geResources().getString(R.string.crear_cuenta))) {
				// Account creation proceeds only when both passwords match exactly; the same
				// completion handling as login follows, without a progress dialog.
				String contras = eTContras.getText().toString();
				String confirmaContras = eTConfirmContras.getText().toString();
				if(confirmaContras.equals(contras)) {
					Licencia licencia = new Licencia();
					licencia.setOnLicenciaCompletadaListener(
							new Licencia.OnLicenciaCompletadaListener() {
								
								@Override
								public void onLicenciaCompletada(boolean resultado) {
									onLicenciaCompletada(resultado, resultado);
								}

								@Override
								public void onLicenciaCompletada(boolean resultado, boolean comprobarActs) {
									habilitaBoton(entrar, true);
									if(resultado) {
										Intent intent = new Intent();
										intent.putExtra(Utilidades.extraComprobarActs, comprobarActs);
										setResult(Activity.RESULT_OK, intent);
										finish();
									}
								}
							});
					licencia.crearCuenta(Login.this, usuario, contras);
				} else {
					habilitaBoton(entrar, true);
					Toast.makeText(Login.this, 
							getResources().getString(R.string.contras_no_coinciden), 
							Toast.LENGTH_SHORT).show();
				}
			} else if(entrar.getText().toString().equals(geResources()
					.getString(R.string.recuperar))) {
				// Recovery restores login mode, then opens the recovery link, formatted with the
				// email as its argument.
				tIContras.setVisibility(View.VISIBLE);
				eTContras.setImeOptions(EditorInfo.IME_ACTION_DONE);
				eTUsuario.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				((TextView)findViewById(R.id.tv_no_recuerdo)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.ll_crea_cuenta)).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.bt_cancelar)).setVisibility(View.GONE);
				entrar.setText(getResources().getString(R.string.entrar));
				Intent browserIntent = 
						new Intent(Intent.ACTION_VIEW,
								Uri.parse(getResources()
										.getString(R.string.link_recuperar_contras, 
												usuario)));
				startActivity(browserIntent);
			} else {
				habilitaBoton(entrar, true);
			}
		}
	}


	/**
	 * Builds the settings dialog. The language spinner, the proxy address and port fields and the
	 * proxy checkbox start from Principal.misPreferencias, and nothing is saved until the positive
	 * button is pressed. setCancelable(false) means the dialog closes only through its buttons.
	 */
	private void dialogoConfig() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		View vDialogConfig = View.inflate(this, R.layout.dialog_config, null);

		alertDialogBuilder.setView(vDialogConfig);
		alertDialogBuilder.setCancelable(false);

		String idiomaApp;
		// toLanguageTag exists only from Lollipop, so older releases fall back to toString to get
		// the language value matched against idioma_locale_valores.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			idiomaApp = Principal.misPreferencias.getIdiomaApli().toLanguageTag();
		} else {
			idiomaApp = Principal.misPreferencias.getIdiomaApli().toString();
		}
		
		final Spinner sPIdioma = vDialogConfig.findViewById(R.id.sp_idioma);
		TypedArray idiomas = getResources().obtainTypedArray(R.array.idioma_locale_valores);
		int size = idiomas.length();
		// Select the spinner entry whose value equals the current language. If none matches, the
		// spinner keeps its default selection.
		for(int i=0; i<size; i++) {
			if(idiomaApp.equals(idiomas.getString(i))) {
				sPIdioma.setSelection(i);
				break;
			}
		}

		InputFilter[] filtros;
		filtros = new InputFilter[1];
		// Accepts an edit only if the text it would produce is a prefix of a dotted IPv4 address
		// with each part at most 255. Returning an empty string rejects the input; returning null
		// keeps it.
		filtros[0] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start,
	                int end, Spanned dest, int dstart, int dend) {
	            // Pure deletions have end equal to start and are always allowed.
	            if (end > start) {
		            String destTxt = dest.toString();
		            // Rebuild the text as it would be after the edit. For example, dest "192.16"
		            // with "8" inserted at the end gives "192.168".
		            String resultingTxt = destTxt.substring(0, dstart) +
		                    source.subSequence(start, end) +
		                    destTxt.substring(dend);
		            // The pattern allows one to four groups of one to three digits, each followed
		            // by an optional dot except the last. So "10.0." passes, while "10.." and
		            // "1234" do not.
		            if (!resultingTxt.matches ("^\\d{1,3}(\\."
		                    + "(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
	                    return "";
		            } else {
		                // split drops trailing empty strings, so "192.168." yields 192 and 168 and
		                // never an empty part. An entry of "256" is rejected because 256 exceeds
		                // 255.
		                String[] splits = resultingTxt.split("\\.");
		                for (int i=0; i<splits.length; i++) {
		                    if (Integer.valueOf(splits[i]) > 255) {
	                            return "";
		                    }
		                }
		            }
	            }
	            return null;
		    }
		};

		final TextView tVDir = vDialogConfig.findViewById(R.id.tv_direccion);
		final EditText eTDir = vDialogConfig.findViewById(R.id.et_direccion);
		eTDir.setFilters(filtros);
		// A stored address is shown only when it passes compruebaIpValida, and a port only when it
		// is positive.
		String dir = Principal.misPreferencias.getIp();
		if(dir != null && Utilidades.compruebaIpValida(dir))
			eTDir.setText(Principal.misPreferencias.getIp());
		
		final TextView tVPuerto = vDialogConfig.findViewById(R.id.tv_puerto);
		final EditText eTPuerto = vDialogConfig.findViewById(R.id.et_puerto);
		Integer puerto = Principal.misPreferencias.getPuerto();
		if(puerto>0)
			eTPuerto.setText(puerto.toString());

		final CheckBox mCheckBox = vDialogConfig.findViewById(R.id.cb_proxy);
		mCheckBox.setChecked(Principal.misPreferencias.getUsaProxy());

		DialogInterface.OnClickListener okClickListener 
		= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The language is saved first and unconditionally.
				TypedArray idiomas = getResources().obtainTypedArray(R.array.idioma_locale_valores);
				String idiomaApp = idiomas.getString(sPIdioma.getSelectedItemPosition());
				Preferencias.actualizaIdiomaApp(Login.this, idiomaApp);
				
				// With the proxy box checked, a valid address is stored even if the port then
				// fails. The proxy is switched on only when the port parses to a positive number,
				// so a port of "0" or "" leaves the proxy flag as it was. Unchecking switches the
				// proxy off but keeps the stored address and port.
				if(mCheckBox.isChecked()) {
					String ip = eTDir.getText().toString();
					if(Utilidades.compruebaIpValida(ip)) {
						Principal.misPreferencias.setIp(ip);
						try {
							Integer puerto = Integer.parseInt(eTPuerto.getText().toString());
		
							if(puerto>0) {
								Principal.misPreferencias.setUsaProxy(true);
								Principal.misPreferencias.setIp(ip);
								Principal.misPreferencias.setPuerto(puerto);
							}
						} catch(Exception e) {
			
						}
					}
				} else {
					Principal.misPreferencias.setUsaProxy(false);
				}
			}
		};

		// The address and port fields and their labels are enabled only while the box is checked.
		mCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				tVDir.setEnabled(isChecked);
				eTDir.setEnabled(isChecked);
				tVPuerto.setEnabled(isChecked);
				eTPuerto.setEnabled(isChecked);
			}
		});
		
		alertDialogBuilder.setTitle(R.string.configuracion);
		alertDialogBuilder.setPositiveButton(R.string.aceptar, okClickListener);
		alertDialogBuilder.setNegativeButton(R.string.cancelar, null);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	public void onBackPressed() {
		// Both listeners are passed to Utilidades.dialogoSalir. The first only closes the dialog;
		// the second ends this activity with Principal.RESULT_CERRAR.
		Utilidades.dialogoSalir(this,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogo, int id) {
			        dialogo.cancel();
				}
			}, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogo, int id) {
					Intent intent=new Intent();
					setResult(Principal.RESULT_CERRAR, intent);
					finish();
				}
			});
	}
	
	/**
	 * Resets the screen to login mode with the same steps as the entraCuenta handler. It looks the
	 * views up itself instead of using the fields.
	 */
	public void setEntrar() {
		TextInputLayout tIConfirmContras = findViewById(R.id.ti_confirm_contras);
		EditText eTUsuario = findViewById(R.id.et_usuario);
		EditText eTContras = findViewById(R.id.et_contras);
		EditText eTConfirmContras = findViewById(R.id.et_confirm_contras);
		TextView noRecuerdo = findViewById(R.id.tv_no_recuerdo);
		Button entrar = findViewById(R.id.bt_entrar);
		LinearLayout ll_creaCuenta = findViewById(R.id.ll_crea_cuenta);
		LinearLayout ll_yaTengoCuenta = findViewById(R.id.ll_ya_tengo_cuenta);
		LinearLayout ll_condiciones = findViewById(R.id.ll_condiciones);
		TextView tV_AceptasCondiciones = findViewById(R.id.tv_aceptas_condiciones);

		tIConfirmContras.setVisibility(View.GONE);
		eTContras.setImeOptions(EditorInfo.IME_ACTION_DONE);
		ll_creaCuenta.setVisibility(View.VISIBLE);
		ll_yaTengoCuenta.setVisibility(View.GONE);
		noRecuerdo.setVisibility(View.VISIBLE);
		ll_condiciones.setVisibility(View.GONE);
		tV_AceptasCondiciones.setVisibility(View.GONE);
		entrar.setText(getResources()
				.getString(R.string.entrar));
		compruebaBotonEntrar();
	}
}

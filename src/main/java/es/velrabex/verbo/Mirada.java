package es.velrabex.verbo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galvodor.quicklink.QLDevice;
import com.galvodor.quicklink.QLFrameData;

import java.text.DecimalFormat;

/**
 * Full-screen layout that turns eye-tracker gaze into dwell selection. A HandlerThread polls
 * frames, and all drawing and activation runs on the UI thread. Feedback is drawn as an ordered
 * array of Drawable layers in onDraw.
 */
public class Mirada extends LinearLayout {

	// --------------------- Atributos de clase--------------------------- //

	private Context contexto;
	private ShapeDrawable rectPausa;
	private Button btPausaMirada;

	// Origen de coordenadas del device
	private int[] origen = { 0, 0 };
	/**
	 * Gives each HandlerThread created by inicializaMirada a distinct name. It only ever
	 * increases.
	 */
	int contador = 0;

	/**
	 * Static, so every instance shares the last value read from preferences.
	 */
	private static int colorBarrido;

	private int anchoDisp, altoDisp; // dimens display

	/**
	 * Both values are held in milliseconds, truncated from the preference seconds. For example,
	 * 1.5 s becomes 1500 ms.
	 */
	private int tiempoMirada, // tiempo para la fijación en ms
			retardoMirada; // tiempo de retardo
	private boolean mostrarPosMirada; // mostrar posición mirada
	private ElRunnable bucleMirada;

	private Drawable[] capas;

	private Barrido.OnDibujoCompletadoListener OnDibComp;

	// --------------------- Metodos --------------------------- //

	// constructores
	public Mirada(Context context) {
		this(context, null);
	}

	public Mirada(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Necesario para que se llame a onDraw
		setWillNotDraw(false);

		// establecer color de barrido
		colorBarrido = Principal.misPreferencias.getColorBarrido();

		// establecer tiempo mirada
		tiempoMirada = (int) (Principal.misPreferencias.getTiempoMirada()*1000);

		// establecer tiempo de retardo de barrido
		retardoMirada = (int) (Principal.misPreferencias.getRetardoMirada()*1000);

		mostrarPosMirada = Principal.misPreferencias.getMostrarPosMirada();
		
		// establecer posición de la vista
		this.getLocationInWindow(origen);

		setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		this.contexto = context;
	}
	
	/**
	 * Must run before comienzaMirada. Until then bucleMirada is null, so starting posts nothing.
	 * Each call starts a new thread and replaces the loop. An interval of 0 means the loop reposts
	 * itself with no added delay.
	 */
	public void inicializaMirada(int anchoDisp, int altoDisp){
		
		HandlerThread th = new HandlerThread("HandlerThread"+contador);
		th.start();
		contador++;
		this.anchoDisp = anchoDisp;
		this.altoDisp = altoDisp;
		Handler h = new Handler(th.getLooper());
		this.bucleMirada = new ElRunnable(0, h);
	}

	// Comenzar el runnable
	public void comienzaMirada() {
		// resetea clears the dwell counters and posts the loop again. The preferences are re-read
		// below so changes apply on every start. The loop reads these fields from the UI thread on
		// its next pass.
		if (bucleMirada != null)
			bucleMirada.resetea();
		
		// establecer color de barrido
		colorBarrido = Principal.misPreferencias.getColorBarrido();
	
		// establecer tiempo mirada
		tiempoMirada = (int) (Principal.misPreferencias.getTiempoMirada()*1000);
		
		// establecer tiempo de retardo de barrido
		retardoMirada = (int) (Principal.misPreferencias.getRetardoMirada()*1000);
		
		mostrarPosMirada = Principal.misPreferencias.getMostrarPosMirada();
				
		if(QLFragment.qlDevice!=null) {
			QLFragment.qlDevice.start();
		}
	}

	// Finalizar el runnable
	public void paraMirada() {
		// para already clears the layers. The explicit limpiaMirada below also clears them when
		// the loop was never created.
		if (bucleMirada != null)
			bucleMirada.para();
        QLDevice.stopAll();
		limpiaMirada();
	}

	// Borrar capas dibujadas
	public void limpiaMirada() {
		setCapas(null);
		dibujaMarco(null);
	}

	// cambiar tiempo de mirada
    public void setTiempoMirada(float tiempoM) {
    	// Seconds to milliseconds, truncated. For example, 0.75 becomes 750.
    	this.tiempoMirada = (int) (tiempoM*1000);
    }

	// cambiar tiempo de retardo
    public void setRetardoMirada(float retardoM) {
    	this.retardoMirada = (int) (retardoM*1000);
    }
    
    // activar la vista fijada
	private void activaVista(VerboActivableView vista) {
		// Exact class match, so subclasses of CeldaView or Barra are not activated. Any other type
		// is ignored.
		if (vista.getClass() == CeldaView.class) {
			Principal.activaCelda((CeldaView) vista);
		} else if (vista.getClass() == Barra.class) {
			Principal.leeTodo();
		}
	}

	// resalta borde de la vista
	public void dibujaMarco(VerboActivableView vista) {
		// A null view, a view not yet laid out (zero size) or a non-activable view removes the
		// highlight.
		if (vista == null || vista.getHeight() == 0 || vista.getWidth() == 0
				|| !vista.esActivable()) {
			Principal.getBarrido().desRealza();
		} else {
			Principal.getBarrido().dibujaBarrido(vista);
		}
	}

	// Dibujar el hover circular sobre la celda con tiempo de mirada
	private void actualizaHoverArco(int x, int y, float ang,
			VerboActivableView vista, boolean dibujarPuntoMirada) {

		int[] viewCoords = new int[2];
		int centerX, centerY, left, right, top, bottom, radio;

		// Sin vista activable o sin punto de mirada
		if (vista == null || x == 0 && y == 0 || !vista.esActivable()) {
			// mostrar sólo la cruz del punto de mirada
			if ((x != 0 || y != 0) && dibujarPuntoMirada) {
				Drawable[] capas = { getResources().getDrawable(
						R.drawable.cross) };
				int c = 50;
				capas[0].setBounds(x, y, x + c, y + c);

				setCapas(capas);
			} else {
				setCapas(null);
			}
			return;
		}

		/* Fondo circular */
		ShapeDrawable rectFondo = new ShapeDrawable(new OvalShape());
		rectFondo.getPaint().setColor(colorBarrido);
		rectFondo.getPaint().setStyle(Paint.Style.FILL);
		rectFondo.getPaint().setAlpha(128);
		/* Coordenadas vista en la ventana */
		vista.getLocationInWindow(viewCoords);
		int w = vista.getWidth();
		int h = vista.getHeight();

		// Coordenadas centro de la vista
		centerX = viewCoords[0] + w / 2;
		centerY = viewCoords[1] + h / 2;
		// Radio = 40% lado menor del rectángulo
		radio = (int) (Math.min(w, h) * 0.4);
		// Coordenadas limite del circulo
		left = centerX - radio;
		top = centerY - radio;
		right = centerX + radio;
		bottom = centerY + radio;
		rectFondo.setBounds(left, top, right, bottom);

		/* Arco que rellena el circulo */
		// Moverse a coord (r,r) -> centro del círculo
		Path path = new Path();
		RectF trect = new RectF();
		// The path is built in local 0..2r coordinates and PathShape scales it to the bounds. It
		// runs centre, then top (12 o'clock), then a clockwise arc of ang degrees, then back to
		// centre. ang 90 fills the top-right quarter and 360 the whole circle.
		path.moveTo(radio, radio);
		path.lineTo(radio, radio - radio);
		trect.set(radio - radio, radio - radio, radio + radio, radio + radio);
		path.arcTo(trect, -90, ang);
		path.lineTo(radio, radio);

		PathShape arcP = new PathShape(path, radio * 2, radio * 2);
		ShapeDrawable rectArc = new ShapeDrawable(arcP);
		rectArc.getPaint().setColor(colorBarrido);
		rectArc.getPaint().setStyle(Paint.Style.FILL);
		rectArc.getPaint().setAlpha(204);

		rectArc.setBounds(left, top, right, bottom);

		/* Mostrar vista segun el caso */
		if (dibujarPuntoMirada) {
			Drawable[] capas = {rectFondo, rectArc,
					getResources().getDrawable(R.drawable.cross) };
			int c = 50;
			capas[2].setBounds(x, y, x + c, y + c);
			setCapas(capas);
		} else {
			Drawable[] capas = { rectFondo, rectArc };
			setCapas(capas);
		}

	}

	/**
	 * Replaces the whole layer set. postInvalidate lets this be called from the handler thread as
	 * well as the UI thread.
	 */
	public void setCapas(Drawable[] capas) {
		this.capas = capas;
		postInvalidate();
		requestLayout();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Layers are drawn in array order. The listener below is notified after every draw,
		// including empty ones.
		if (capas != null) {
			for (int i = 0; i < capas.length; i++) {
				capas[i].draw(canvas);
			}
		}
		// borrar todo el dibujo en el canvas
		else
			canvas.drawColor(Color.TRANSPARENT);
		if (OnDibComp != null)
			OnDibComp.onDibujoCompletado();

	}


	/** Establecer las dimensiones del display */
	public void setDimens(int anchoDisp, int altoDisp) {
		this.anchoDisp = anchoDisp;
		this.altoDisp = altoDisp;
	}

	// Botón de pausa que quita la pausa al pulsarlo
	public void dibujaBotonPausa() {

		btPausaMirada = new Button(contexto);
		btPausaMirada.setAlpha((float) 0.6);

		btPausaMirada.setText("Pausa");
		RelativeLayout rl = new RelativeLayout(contexto);
	    RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	    buttonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    buttonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    rl.addView(btPausaMirada, buttonLP);
		addView(rl, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		btPausaMirada.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

            	quitaPausa();
            	((ViewGroup) rl.getParent()).removeView(rl);

            }
        });
	}

	/**
	 * Dibuja botón pausa mirada.
	 * 
	 * @param porc
	 *            porcentaje de barra llena (0-100)
	 */
	public void dibujaPausa(int x, int y, int porc, boolean mostarPosMirada) {

		Drawable[] capas;
		int altoRect = altoDisp / 4;
		int anchoRect = anchoDisp / 4;
		int radioEsq = 30;
		// Borde esquinas redondeadas
		float[] radArr = { radioEsq, radioEsq, radioEsq, radioEsq, radioEsq,
				radioEsq, radioEsq, radioEsq };
		RoundRectShape rr = new RoundRectShape(radArr, null, null);
		rectPausa = new ShapeDrawable(rr);
		rectPausa.getPaint().setColor(getResources().getColor(R.color.gris));
		rectPausa.getPaint().setStyle(Paint.Style.FILL);
		rectPausa.getPaint().setAlpha(192);
		int dY = altoDisp / 50;
		rectPausa.setBounds(anchoDisp / 2 - anchoRect / 2, altoDisp - altoRect
				/ 2 - dY - altoRect / 2, anchoDisp / 2 + anchoRect / 2, altoDisp - dY);
		/* Fondo de la barra izquierda */
		ShapeDrawable rectBarFondoAz = new ShapeDrawable(new RectShape());
		rectBarFondoAz.getPaint().setColor(
				getResources().getColor(R.color.blanco));
		rectBarFondoAz.getPaint().setStyle(Paint.Style.FILL);
		rectBarFondoAz.getPaint().setAlpha(64);
		// Coordenadas
		int WB = anchoRect / 7;
		int HB = altoRect * 3 / 4;
		rectBarFondoAz.setBounds(anchoDisp / 2 - WB - WB / 2, altoDisp - altoRect/2 - dY
				- HB / 2, anchoDisp / 2 - WB + WB / 2, altoDisp - altoRect/2-dY + HB / 2);

		/* Fondo de la barra derecha */
		ShapeDrawable rectBarFondoAz2 = new ShapeDrawable(new RectShape());
		rectBarFondoAz2.getPaint().setColor(
				getResources().getColor(R.color.blanco));
		rectBarFondoAz2.getPaint().setStyle(Paint.Style.FILL);
		rectBarFondoAz2.getPaint().setAlpha(64);
		rectBarFondoAz2.setBounds(anchoDisp / 2 + WB - WB / 2, altoDisp - altoRect/2 - dY
				- HB / 2, anchoDisp / 2 + WB + WB / 2, altoDisp - altoRect/2 - dY + HB / 2);

		// Barra que rellena
		ShapeDrawable rectBarRellena = new ShapeDrawable(new RectShape());
		rectBarRellena.getPaint()
				.setColor(getResources().getColor(R.color.blanco));
		rectBarRellena.getPaint().setStyle(Paint.Style.FILL);
		rectBarRellena.getPaint().setAlpha(192);
		// Coordenadas
		int H = HB * porc / 100;
		rectBarRellena.setBounds(anchoDisp / 2 - WB - WB / 2, altoDisp - altoRect/2 + HB / 2 - dY
				- H, anchoDisp / 2 - WB + WB / 2, altoDisp - altoRect/2 + HB / 2-dY);

		// Barra que rellena
		ShapeDrawable rectBarRellena2 = new ShapeDrawable(new RectShape());
		rectBarRellena2.getPaint().setColor(
				getResources().getColor(R.color.blanco));
		rectBarRellena2.getPaint().setStyle(Paint.Style.FILL);
		rectBarRellena2.getPaint().setAlpha(192);
		rectBarRellena2.setBounds(anchoDisp / 2 + WB - WB / 2, altoDisp - altoRect/2 + HB / 2-dY
				- H, anchoDisp / 2 + WB + WB / 2, altoDisp - altoRect/2 + HB / 2-dY);

		/* Mostrar vista segun el caso */
		if (mostarPosMirada) {

			capas = new Drawable[] { rectPausa, rectBarFondoAz, rectBarFondoAz2,
					rectBarRellena, rectBarRellena2,
					getResources().getDrawable(R.drawable.cross) };

			int c = 50;
			capas[5].setBounds(x, y, x + c, y + c);

		} else {
			capas = new Drawable[] { rectPausa, rectBarFondoAz, rectBarFondoAz2,
					rectBarRellena, rectBarRellena2 };
		}
		setCapas(capas);
	}

	/**
	 * @param x
	 *            en coordenadas del sistema de coord. del display
	 * @param y
	 *            en coordenadas del sistema de coord. del display
	 * @return si se está mirando la pausa
	 */
	private boolean mirandoPausa(int x, int y) {

		// Coordenadas rect.
		int anchoRect = anchoDisp / 4;
		int altoRect = altoDisp / 4;
		int centerX = anchoDisp / 2;
		int centerY = altoDisp - altoRect / 2;
		// Dentro del rectangulo?
		return (x > centerX - anchoRect / 2 && x < centerX + anchoRect / 2
				&& y > centerY - altoRect / 2 && y < centerY + altoRect / 2);
	}

	/**
	 * comienzaMirada resets the loop before the pause flag is cleared.
	 */
	public void quitaPausa() {
		// Reanudar barrido y quitar pausa
		Principal.comienzaMirada();
		Principal.setPausaMirada(false);
	}

	/***
	 * Runnable que hará un thread cambiando el barrido
	 */
	private class ElRunnable implements Runnable {
		private VerboActivableView vistaAct;
		private Handler handler;
		private int tempActiv, // tiempo vista activa
				tempDesac, // tiempo desde que la vista no es activada
				tempPausa, // tiempo pausa on
				tiempoMs; // intervalo de tiempo
		private long tiempoBucAnt; // acumular currentTimeMillis
		private boolean iniciada, // iniciada la activación
				parado; // para runnable?
		private Bitmap mPointer;
        QLFrameData frame;
        // Valores del punto de mirada mostrado en el display
        double finalX, finalY;

		/***
		 * Nuevo runnable para el device actual
		 */
		public ElRunnable(int tiempoMs, Handler handler) {
			this.tiempoMs = tiempoMs;
			this.handler = handler;
			// Inicilizar vista, tiempos y tiempo para próx. ejecución
			vistaAct = null;
			tempActiv = 0;
			tempDesac = 0;
			tempPausa = 0;
			tiempoBucAnt = 0;

            frame = new QLFrameData();

			// No parado, aún no iniciada
			parado = false;
			iniciada = false;
            finalX = 100;
            finalY = 300;
		}

		@Override
		public void run() {
			// Comprobar no parado
			if (parado) {
				return;
			}


			// Coordenadas posición mirada
			double x = 0; // 0-100 % anchoDisp
			double y = 0; // 0-100 % altoDisp
			DecimalFormat df = new DecimalFormat("#.0");

				frame = QLFragment.qlDevice.getFrame(500);

			if(frame!=null) {

                // Only a valid point with at least one calibrated eye is used. Otherwise x and y
                // stay 0, which actualizaHoverArco treats as no gaze point.
                if ( frame.weightedGazePoint.valid && (frame.leftEye.calibrated || frame.rightEye.calibrated) ) {
                    x = frame.weightedGazePoint.x;
                    y = frame.weightedGazePoint.y;
                }

                // If the values are outside the display (or near the display), invalidate

                if( Math.abs(x) > 200 ) x=-99;
                if( Math.abs(y) > 200 ) y=-99;

                String strX = df.format(x);
                String strY = df.format(y);
                String strFoc = df.format(frame.focus);
			} else {
				String msg = getResources().getString(R.string.null_frame) + QLFragment.qlDevice.getLastError();
			}

            // Coordenadas mirada en pixeles
			x = anchoDisp * x / 100;
			y = altoDisp * y / 100;

            final double finalX = x;
            final double finalY = y;

			long tiempoBucAct = System.currentTimeMillis();
			// Tiempo diff desde última invoc. del runnable
            int difT = (int) (tiempoBucAct - tiempoBucAnt);
			// A negative difference (the clock moved back) falls back to the nominal interval.
			final int difTMline = (difT < 0) ? tiempoMs : difT;


            ((Activity)contexto).runOnUiThread(new Runnable() {
                public void run() {
                    // hay pausa mirada?
                    if (!Principal.getPausaMirada() && !parado) {
                            // Obtener la actual vista
                            VerboActivableView _vistaAct = Principal
                                    .findViewAt(finalX, finalY);

                            // subrayar vista mirada
                            dibujaMarco(_vistaAct);
                            // Gaze stays on the same view, so dwell time accumulates. This also
                            // covers staying on nothing (both null).
                            if (_vistaAct == vistaAct) {
                                // actualizar tiempo de activacion
                                tempActiv += difTMline;
                                // Mover contador y volver a dibujar nuevo arco hover
                                if (vistaAct != null) {
                                    // Tiempo de retardo y después tiempo mirada
                                    tempDesac = 0;

                                    // Entre retardo y tiempo de mirada
                                    if (tempActiv >= retardoMirada
                                            && tempActiv <= tiempoMirada + retardoMirada) {
                                        // Arc angle after the delay. For example, with delay 500,
                                        // dwell 2000 and tempActiv 1500: 1000*360/2000 = 180°.
                                        float t = (tempActiv - retardoMirada) * 360f / tiempoMirada % 360f;
                                        // realizar dibujo circular
                                        actualizaHoverArco((int) finalX, (int) finalY,
                                                t, vistaAct,
                                                mostrarPosMirada);
                                        iniciada = true;
                                    }
                                    // Activar comando si realmente ha ido más lejos que
                                    // tiempo activación
                                    else if (tempActiv >= tiempoMirada + retardoMirada) {
                                        tempActiv = 0;
                                        tempDesac = 0;
                                        iniciada = false;
                                        // realizar dibujo circular
                                        actualizaHoverArco((int) finalX, (int) finalY,
                                                360, vistaAct,
                                                mostrarPosMirada);
                                        if (vistaAct != null) {
                                            // activar vista
                                            activaVista(vistaAct);
                                        }
                                    }
                                    // Hasta tiempo retardo
                                    else if (tempActiv <= retardoMirada) {
                                        // realizar dibujo circular
                                        actualizaHoverArco((int) finalX, (int) finalY,
                                                0, null, mostrarPosMirada);
                                    }
                                }
                                // Si se ha desactivado antes de empezar a activar no
                                // hacer nada
                                else {
                                    iniciada = false;
                                    tempActiv = 0;
                                    tempDesac = 0;
                                    // realizar dibujo circular
                                    actualizaHoverArco((int) finalX, (int) finalY, 0,
                                            null, mostrarPosMirada);
                                }
                            }
                            // La vista actual es distinta a la vista anterior, o valor
                            // anterior
                            // mirando celda intermedia
                            else if (iniciada) {
                                // Incrementar tiempo desde la que no está activada
                                tempDesac += difTMline;
                                // Sobrepasar tiempo de retardo?
                                if (tempDesac >= retardoMirada) {
                                    // inicializar tiempo activo
                                    tempActiv = 0;
                                    tempDesac = 0;
                                    // actualizar vista activada
                                    vistaAct = _vistaAct;
                                    iniciada = false;
                                    // realizar dibujo circular
                                    actualizaHoverArco((int) finalX, (int) finalY,
                                            360, null, mostrarPosMirada);
                                }
                                // Hasta tener que mostrar el círculo completo
                                else {
                                    float t = (tempActiv - retardoMirada) * 360f / tiempoMirada % 360f;
                                    // realizar dibujo circular
                                    actualizaHoverArco((int) finalX, (int) finalY, t,
                                            vistaAct, mostrarPosMirada);
                                }
                            }
                            // Otra vista distinta
                            else {
                                tempActiv = 0;
                                tempDesac = 0;
                                vistaAct = _vistaAct;
                                // realizar dibujo circular
                                actualizaHoverArco((int) finalX, (int) finalY, 360,
                                        null, mostrarPosMirada);
                            }
                    } else if (!parado) {

                        float porcPausa;

                        // El runnable no está parado
                        // Comprobar si se pulsa sobre tiempo pausa
                        if (mirandoPausa((int) finalX, (int) finalY)) {
                            tempPausa += difTMline;
                            // Dibujar pausa mirada
                            porcPausa = tempPausa * 100f / tiempoMirada;
                            if (porcPausa >= 100) {
                                quitaPausa();
                                tempPausa = 0;
                            }
                        } else {
                            // Dibujar pausa mirada
                            porcPausa = tempPausa * 100f / tiempoMirada;
                        }
                        // Mostrar la barra de tiempo pausa mirada
                        dibujaPausa((int) finalX, (int) finalY, (int) porcPausa, mostrarPosMirada);
                    }
                }
            });
			// Set on the handler thread, independent of when the UI runnable executes.
			tiempoBucAnt = tiempoBucAct;

			// Si no se ha parado el runnable seguir ejecutando
			handler.postDelayed(this, tiempoMs);
		}

		// Resetear el runnable
		public void resetea() {
			parado = false;
			vistaAct = null;

			tempActiv = 0;
			tempDesac = 0;
			tempPausa = 0;
			tiempoBucAnt = 0;

			iniciada = false;

			setCapas(null);

			// Removed and posted again on the loop's thread, after a run() in flight has posted
			// itself, so one loop runs
			handler.post(() -> {
				handler.removeCallbacks(this);
				handler.postDelayed(this, tiempoMs);
			});
		}

		// Parar el runnable
		public void para() {
			parado = true;
			vistaAct = null;

			tempActiv = 0;
			tempDesac = 0;
			tiempoBucAnt = 0;

			handler.removeCallbacks(this);
			
			limpiaMirada();
		}
	}

}

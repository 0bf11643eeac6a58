/*
 * Draws scan highlights for a switch-access interface: outlined ShapeDrawables are laid over the
 * cells of a Grid and over the bar returned by Principal.getBarra(), one layer per highlighted
 * view. idFilaB, idColumnaB and ultimoBarra hold the scan position; sigBarrido advances it by row,
 * column or cell according to the preferences, and activaBarrido turns a press into narrowing a
 * line down to a cell or activating that cell. In sequential mode a MiRunnable on its own
 * HandlerThread calls sigBarrido(true) on the UI thread at a fixed interval. cargaPagina must
 * supply the grid before any scanning method runs, because those methods read miGrid.
 */
package es.velrabex.verbo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import es.velrabex.verbo.Preferencias.DirHorBar;
import es.velrabex.verbo.Preferencias.DirVerBar;
import es.velrabex.verbo.Preferencias.ModoBar;
import es.velrabex.verbo.Preferencias.MultiplePulsacion;
import es.velrabex.verbo.Preferencias.OrdenBar;
import es.velrabex.verbo.Preferencias.RealimBar;

import java.util.ArrayList;

/**
 * Vista encargada de trazar los cuadros de barrido
 */
public class Barrido extends LinearLayout {

    /**
     * The view's window position, read again on each page load (at construction the view is not
     * attached yet).
     */
    private int[] origen = new int[] { 0, 0 };// Posicion del origen de la
    // página respecto a la vista
    // global en recursos
    private int numFilas = 0;
    /**
     * Row and column counts, copied from the grid in cargaPagina and used as the wrap limits in
     * sigFila and sigColumna.
     */
    private int numColumnas = 0;
    /**
     * Both indices at -1 means the scan has not started; exactly one at -1 means a whole row or
     * column is highlighted; both at 0 or more means a single cell is highlighted.
     */
    private int idFilaB = -1;
    private int idColumnaB = -1;
    /**
     * Raised by sigFila and sigColumna each time they wrap; sigBarrido compares it with
     * getMaxCiclosBarrido to end the scan, and it is zeroed only when a scan starts or a line is
     * entered.
     */
    private int ciclosB = 0;// cuantas veces hemos dado una vuelta

    /**
     * These are static, so they are shared by every Barrido; each constructor and refrescaBarrido
     * overwrite them for all instances.
     */
    private static int grosorBarrido;
    private static int colorBarrido;
    private static int grosorActivacion;
    private static int colorActivacion;
    /**
     * True while the scan stands on the bar stop instead of a grid row; sigFila sets it after the
     * last row and clears it on the next step.
     */
    private static boolean ultimoBarra;

    /**
     * Null until the first sequential start; each call to comienzaBarridoSecuencial replaces it
     * with a new timer.
     */
    MiRunnable bucleBarSec;
    /**
     * Only used to give each handler thread a distinct name.
     */
    int contador = 0;

    // Permite saber cuando el barrido ha sido realizado
    private OnDibujoCompletadoListener OnDibComp;

    /**
     * Interface to receive the drawings end Event
     * 
     */
    public interface OnDibujoCompletadoListener {
        void onDibujoCompletado();
    }

    private Context contexto;

    public Barrido(Context context) {
        this(context, null);
    }

    public Barrido(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // The stroke width is the preference value times a resource factor; for example, a
        // preference of 3 and a factor of 2 give a 6 px stroke.
        int factorBorde = context.getResources().getInteger(
                R.integer.grosor_borde_factor);
        grosorBarrido = Principal.misPreferencias.getGrosorBarrido()
                * factorBorde;
        colorBarrido = Principal.misPreferencias.getColorBarrido();
        grosorActivacion = Principal.misPreferencias.getGrosorActivacion()
                * factorBorde;
        colorActivacion = Principal.misPreferencias.getColorActivacion();
        ultimoBarra = false;

        // Posición de esta vista en la ventana, que se resta a la de cada
        // celda al trazar los cuadros
        getLocationInWindow(origen);

        contexto = context;
    }

    /**
     * Reloads the widths and colours from the preferences; the layers already shown are unchanged,
     * so the new values only reach shapes built afterwards.
     */
    public void refrescaBarrido() {
        int factorBorde = contexto.getResources().getInteger(
                R.integer.grosor_borde_factor);
        grosorBarrido = Principal.misPreferencias.getGrosorBarrido()
                * factorBorde;
        colorBarrido = Principal.misPreferencias.getColorBarrido();
        grosorActivacion = Principal.misPreferencias.getGrosorActivacion()
                * factorBorde;
        colorActivacion = Principal.misPreferencias.getColorActivacion();
    }

    /**
     * With a null grid the previous grid and counts are kept, but the view's window origin is
     * still read again.
     */
    public void cargaPagina(Grid nGrid, int[] dimGrid) {
        if (nGrid != null) {
            numFilas = nGrid.getRowCount();
            numColumnas = nGrid.getColumnCount();
            miGrid = nGrid;
        }
        getLocationInWindow(origen);
    }

    private Drawable[] capas;

    /**
     * Replaces every layer at once, and a null array clears them; postInvalidate can be called
     * from any thread and schedules onDraw.
     */
    public void setCapas(Drawable[] n_capas) {
        capas = n_capas;
        postInvalidate();
        requestLayout();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The layers are painted in onDraw, which the framework runs before dispatchDraw, so the
        // outlines lie beneath any child views of this layout.
        super.onDraw(canvas);
        if (capas != null)
            for (int i = 0; i < capas.length; i++) {
                capas[i].draw(canvas);
            }
        // The listener fires after every draw, including the ones that only clear the highlight.
        if (OnDibComp != null)
            OnDibComp.onDibujoCompletado();
    }

    private Grid miGrid;

    public void dibujaBarrido(ArrayList<VerboActivableView> aVerVA) {
        // A null list clears the highlight; desRealza relies on this.
        if (aVerVA == null)
            setCapas(null);
        else {
            int tAVVA = aVerVA.size();
            Drawable[] nCapas = new Drawable[tAVVA];
            int[] coordenadas;
            ShapeDrawable forma;
            for (int i = 0; i < tAVVA; i++) {
                VerboActivableView cV = aVerVA.get(i);
                forma = dibujaBarridoCelda(cV);

                coordenadas = new int[] { 1, 2 };
                cV.getLocationInWindow(coordenadas);// [0] borde izquierdo y [1]
                // borde superior
                coordenadas[0] = coordenadas[0] - origen[0];
                coordenadas[1] = coordenadas[1] - origen[1];

                int xCelda = coordenadas[0];
                int yCelda = coordenadas[1];
                int anchoCelda = cV.getWidth();
                int altoCelda = cV.getHeight();

                // The bounds start half a stroke above and left of the cell and end one and a half
                // strokes past it, so their size is the cell plus two strokes, the same as the
                // PathShape's standard size, and the path is not scaled; for a 100x80 cell and a 6
                // px stroke the bounds run from (x-3, y-3) to (x+109, y+89). With an odd stroke
                // the integer halves lose a pixel: 5 gives a width of 109 against a standard 110.
                forma.setBounds(xCelda - grosorBarrido / 2, yCelda
                        - grosorBarrido / 2, xCelda + anchoCelda + grosorBarrido * 3 / 2, yCelda
                        + altoCelda + grosorBarrido * 3 / 2);
                nCapas[i] = forma;
            }
            setCapas(nCapas);
        }
    }

    /**
     * Builds a stroked outline from the cell's own path at the scan width; its standard size is
     * the cell plus two strokes in each dimension, and the caller must set the bounds before
     * drawing.
     */
    public ShapeDrawable dibujaBarridoCelda(VerboActivableView cV) {
        int numMs = 2;
        int anchoP = cV.getWidth() + numMs * grosorBarrido;
        int altoP = cV.getHeight();
        Path path = cV.getShapeGrosor(grosorBarrido);
        PathShape forma = new PathShape(path, anchoP, altoP + numMs * grosorBarrido);

        ShapeDrawable formaD = new ShapeDrawable(forma);

        formaD.getPaint().setColor(colorBarrido);
        formaD.getPaint().setStyle(Paint.Style.STROKE);
        formaD.getPaint().setStrokeWidth(grosorBarrido);
        return formaD;
    }

    public void dibujaActivacion(VerboActivableView cV) {
        int anchoCelda = cV.getWidth();
        int altoCelda = cV.getHeight();
        int[] coordenadas;

        int sombraSup = 0;
        int sombraInf = 0;
        int sombraIzq = 0;
        int sombraDer = 0;
        int xInicial = 0;
        int yInicial = 0;
        // Views with a shadow leave 2 px at the top and left and 3 px at the bottom and right, so
        // the outline follows the visible body and not the shadow.
        if (cV.tieneSombra()) {
            sombraSup = 2;
            sombraInf = 3;
            sombraIzq = 2;
            sombraDer = 3;
            xInicial = sombraIzq;
            yInicial = sombraSup;
        }

        coordenadas = new int[] { 1, 2 };
        cV.getLocationInWindow(coordenadas);// [0] borde izquierdo y [1]
        // borde superior
        coordenadas[0] = coordenadas[0] - origen[0];
        coordenadas[1] = coordenadas[1] - origen[1];
        int xResorte = coordenadas[0] + xInicial;
        int yResorte = coordenadas[1] + yInicial;
        // Pasamos a resorte en vez de Celda
        int numMs = 2;
        int anchoP = cV.getWidth() + numMs * grosorActivacion;
        int altoP = cV.getHeight();
        Path path = cV.getShapeGrosor(grosorActivacion);
        PathShape forma = new PathShape(path, anchoP, altoP + numMs * grosorActivacion);
        ShapeDrawable formaD = new ShapeDrawable(forma);

        formaD.getPaint().setColor(colorActivacion);
        formaD.getPaint().setStyle(Paint.Style.STROKE);
        formaD.getPaint().setStrokeWidth(grosorActivacion);

        // With a shadow, a 100x80 cell and a 4 px stroke, the left edge is x+2-2 = x and the right
        // edge is x+2+100+6-5 = x+103, 5 px narrower than the standard size of 108, so the path is
        // scaled down slightly.
        formaD.setBounds(xResorte - grosorActivacion / 2, yResorte - grosorActivacion / 2, xResorte
                + anchoCelda + grosorActivacion * 3 / 2 - sombraIzq - sombraDer, yResorte + altoCelda + grosorActivacion
                        * 3
                        / 2 - sombraSup - sombraInf);

        // Only the activation outline remains on screen, because any scan layers are replaced.
        Drawable[] nCapas = new Drawable[1];
        nCapas[0] = formaD;
        setCapas(nCapas);
    }

    /**
     * Same geometry as the list version but for one view, and it replaces all layers with that
     * single outline.
     */
    public void dibujaBarrido(VerboActivableView cV) {
        int anchoCelda = cV.getWidth();
        int altoCelda = cV.getHeight();
        int[] coordenadas;

        coordenadas = new int[] { 1, 2 };
        cV.getLocationInWindow(coordenadas);// [0] borde izquierdo y [1]
        // borde superior
        coordenadas[0] = coordenadas[0] - origen[0];
        coordenadas[1] = coordenadas[1] - origen[1];
        int xCelda = coordenadas[0];
        int yCelda = coordenadas[1];
        int numMs = 2;
        int anchoP = cV.getWidth() + numMs * grosorBarrido;
        int altoP = cV.getHeight();
        Path path = cV.getShapeGrosor(grosorBarrido);
        PathShape forma = new PathShape(path, anchoP, altoP + numMs * grosorBarrido);
        ShapeDrawable formaD = new ShapeDrawable(forma);

        formaD.getPaint().setColor(colorBarrido);
        formaD.getPaint().setStyle(Paint.Style.STROKE);
        formaD.getPaint().setStrokeWidth(grosorBarrido);

        formaD.setBounds(xCelda - grosorBarrido / 2, yCelda - grosorBarrido / 2, xCelda + anchoCelda
                + grosorBarrido * 3 / 2, yCelda + altoCelda + grosorBarrido * 3 / 2);

        Drawable[] nCapas = new Drawable[1];
        nCapas[0] = formaD;
        setCapas(nCapas);
    }

    /**
     * When the timer is running, a press selects the highlighted item; otherwise the first press
     * starts the timed scan.
     */
    public void activaBarridoSecuencial() {
        if (bucleBarSec != null && bucleBarSec.estaActivo()) {
            activaBarrido(true);
        } else {

            comienzaBarridoSecuencial();
        }

    }

    public void comienzaBarridoSecuencial() {
        // A new handler thread is created on every call; para() ends it.
        HandlerThread ht = new HandlerThread("HandlerThread" + contador);
        ht.start();
        contador++;
        // The preference is in seconds, so 1.5 gives a 1500 ms step.
        int tiempo = (int) (Principal.misPreferencias.getTiempoBarrido() * 1000f);
        Handler handler = new Handler(ht.getLooper());
        bucleBarSec = new MiRunnable(tiempo, handler);
        // empieza posts with no delay, so the first step is taken at once and not after one
        // interval.
        bucleBarSec.empieza();
    }

    public void activaBarrido() {
        activaBarrido(false);
    }

    /**
     * Handles a selection press: the bar stop resets and reads, an unstarted scan starts, a cell
     * is activated, and a line is entered or, if it holds one activable cell, that cell is
     * activated at once.
     */
    public void activaBarrido(boolean modoSec) {
        OrdenBar oBar = Principal.misPreferencias.getOrdenBarrido();
        MultiplePulsacion emp = Principal.misPreferencias
                .getEvitarMultiplePulsacion();
        boolean tiempoMinimoMaximo = false;
        float tiempo = Principal.getTiempoUltimaPulsacion();
        // A press counts only if more than getTiempoPulsacion seconds have passed since the last
        // recorded one; with 0.5, presses within 500 ms are ignored unless multiple presses are
        // allowed (NO).
        if (SystemClock.elapsedRealtime() - tiempo > Principal.misPreferencias
                .getTiempoPulsacion() * 1000f)
            tiempoMinimoMaximo = true;
        if (!((emp == MultiplePulsacion.NO) || tiempoMinimoMaximo)) {
            // ha pulsado demasiado pronto
            return;
        }

        // El iterable más a la derecha o más inferior
        if (ultimoBarra) {
            // The bar stop clears the scan before Principal.leeTodo is called.
            reseteaBarrido();
            Principal.leeTodo();
        } else if (idFilaB == -1 && idColumnaB == -1) {

            // si no se ha empezado el recorrido pasamos a la siguiente
            // fila o columna
            sigBarrido(modoSec);

        } else {
            // Comprobamos si el barrido ha dado con una celda
            if (idFilaB > -1 && idColumnaB > -1) {
                // The scan is reset before activation so the highlight is cleared and the timer
                // stopped before the cell acts.
                CeldaView cV = miGrid.getCeldasViewatPos(idFilaB,
                        idColumnaB, true);
                reseteaBarrido();
                if (cV != null) {
                    Principal.activaCelda(cV);// Activamos la celda
                }

            } else { // El barrido ha dado con una linea. Ver si hay más de
                // una celda
                int[] qCelda = new int[2];
                // When the line holds exactly one activable cell, its position from qCelda becomes
                // the current cell and the recursive call takes the cell branch; the time check
                // passes again because the recorded press time has not changed.
                int numIterables = miGrid.numCeldasActivables(idFilaB,
                        idColumnaB, qCelda);
                if (numIterables == 1) {
                    idFilaB = qCelda[0];
                    idColumnaB = qCelda[1];
                    activaBarrido(modoSec);

                } else {
                    // reseteamos el número de ciclos de barrido
                    ciclosB = 0;
                    if (bucleBarSec != null && bucleBarSec.estaActivo()) {
                        bucleBarSec.resetea();
                    }

                    // With FILAS a row was chosen, so the scan moves on to its columns; the
                    // if/else chain that follows does not match FILAS, so only one step is taken.
                    if (oBar == OrdenBar.FILAS) {
                        sigColumna();
                    }

                    if (oBar == OrdenBar.COLUMNAS) {
                        sigFila();
                    } else if (oBar == OrdenBar.CELDAS) {
                        sigCelda();
                    }
                    // From idColumnaB = -1, sigColumna lands on the first column of the row that
                    // has activable cells, and that position is highlighted.
                    realzaBarrido(idFilaB, idColumnaB, modoSec);
                }
            }
        }
    }

    /**
     * ciclosB is not cleared here; sigBarrido zeroes it when the next scan starts.
     */
    public void reseteaBarrido() {
        idFilaB = -1;
        idColumnaB = -1;
        desRealza();
        if (bucleBarSec != null) {
            bucleBarSec.para();
        }

        ultimoBarra = false;

    }

    /**
     * runOnUiThread runs the clearing at once on the UI thread and queues it from any other
     * thread; contexto must be an Activity or the cast fails.
     */
    public void desRealza() {
        Activity activity = (Activity) contexto;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The cast picks the list overload, which clears all layers for null.
                Barrido.this.dibujaBarrido((ArrayList<VerboActivableView>) null);
            }
        });
    }

    /**
     * Realzamos una sola celda sobre el foco.
     * 
     * @param cV
     *            Celda sobre la que se trazará un rectangulo
     **/
    public void realzaCeldaBarrido(CeldaView cV) {
        ArrayList<VerboActivableView> aVerVA = new ArrayList<VerboActivableView>();
        aVerVA.add(cV);
        this.dibujaBarrido(aVerVA);
        // After highlighting, the feedback preference makes the bar speak the cell text or beep.
        if (Principal.misPreferencias.getRealimBarrido() == RealimBar.TEXTO) {
            String textoC = cV.getCelda().getTexto();
            Principal.repBarrido.habla(textoC);
        } else if (Principal.misPreferencias.getRealimBarrido() == RealimBar.SONIDO) {
            Principal.repBarrido.pita();
        }
    }

    public void realzaCeldaActivacion(VerboActivableView cV) {
        this.dibujaActivacion(cV);
    }

    public void realzaCeldaBarrido(VerboActivableView cV) {
        this.dibujaBarrido(cV);
    }

    /**
     * nX is a row and nY a column; manual steps record the press time so the debounce counts from
     * this highlight, while timed steps do not, so timer ticks never block a press.
     */
    public void realzaBarrido(int nX, int nY, boolean modoSec) {
        if (!modoSec) {
            Principal.setTiempoUltimaPulsacion(SystemClock.elapsedRealtime());
        }
        VerboActivableView cV = null;
        if (ultimoBarra) {
            this.realzaCeldaBarrido(Principal.getBarra());
        } else if (nX >= 0 && nY >= 0) {
            this.realzaCeldaBarrido(miGrid.getCeldasViewatPos(nX, nY, false));
        } else {
            ArrayList<VerboActivableView> aVerVA = new ArrayList<VerboActivableView>();
            // A negative row means a column is highlighted: each activable cell down column nY is
            // outlined, followed by the bar when it is activable.
            if (nX < 0) {
                for (int i = 0; i < numFilas; i++) {
                    cV = miGrid.getCeldasViewatPos(i, nY, false);
                    if (cV != null) {
                        if (cV.esActivable())
                            aVerVA.add(cV);
                    }
                }
                // La barra se añade al final de la columna
                if (Principal.getBarra().esActivable())
                    aVerVA.add(Principal.getBarra());

            } else {
                // A negative column means a row is highlighted: the activable cells across row nX
                // are outlined, and the bar is not added.
                for (int i = 0; i < numColumnas; i++) {
                    cV = miGrid.getCeldasViewatPos(nX, i, false);
                    if (cV != null) {
                        if (cV.esActivable())
                            aVerVA.add(cV);
                    }
                }
            }
            this.dibujaBarrido(aVerVA);
        }
    }

    /**
     * A manual step, subject to the press debounce.
     */
    public void sigBarrido() {
        this.sigBarrido(false);
    }

    /**
     * Avanza el cuadro de barrido
     */
    public void sigBarrido(boolean modoSec) {
        MultiplePulsacion emp = Principal.misPreferencias
                .getEvitarMultiplePulsacion();
        boolean tiempoMinimoMaximo = false;
        float tiempo = Principal.getTiempoUltimaPulsacion();
        if (SystemClock.elapsedRealtime() - tiempo > Principal.misPreferencias
                .getTiempoPulsacion() * 1000f)
            tiempoMinimoMaximo = true;

        // Timed steps (modoSec) bypass the press debounce.
        if (emp == MultiplePulsacion.NO || tiempoMinimoMaximo || modoSec) {
            // Comprobamos si sólo activo sólo una opción
            int[] qCelda = new int[] { 0, 0 };
            // Passing -1, -1 counts the activable cells of the whole grid; if there is exactly one
            // it is activated directly, except when a sequential scan starts automatically.
            int numIterables = miGrid
                    .numCeldasActivables(-1, -1, qCelda);
            // Saltar si solo puede activa una
            if (numIterables == 1
                    && !(Principal.misPreferencias.getModoBarrido() == ModoBar.SECUENCIAL && Principal.misPreferencias
                            .getEmpezarBarridoAutom())) {
                idFilaB = qCelda[0];
                idColumnaB = qCelda[1];

                // Llamamos directamente al activa sin realzar el barrido
                activaBarrido();

            } else {

                // Inicializamos el contador de ciclos si no hemos empezado
                if (idFilaB < 0 && idColumnaB < 0 && !ultimoBarra)
                    ciclosB = 0;

                // Inicializamos el recorrido

                OrdenBar oBar = Principal.misPreferencias.getOrdenBarrido();

                switch (oBar) {
                case FILAS:
                    // With FILAS, no column means rows are still being chosen, so rows are
                    // stepped; a chosen column means the scan is inside a row.
                    if (idColumnaB < 0) {
                        sigFila();// Sin existir primera celda en ninguna
                        // columna
                    } else {
                        sigColumna(); // Has empezado el barrido de fila
                    }
                    break;
                case COLUMNAS:
                    if (idFilaB < 0 && !ultimoBarra) { // the bar stop in a column also has a negative row
                        sigColumna(); // Sin existir primera celda en
                        // ninguna fila
                    } else {
                        sigFila(); // Has empezado el barrido de columna
                    }
                    break;

                case CELDAS:
                    sigCelda(); // Pasa por todas las celdas, por filas o
                    // columnas
                    break;

                default:
                    break;
                }

                int max_ciclos = Principal.misPreferencias
                        .getMaxCiclosBarrido();

                // With a maximum of 2, the scan resets once two wraps have been counted instead of
                // highlighting again; 0 or less means no limit.
                if (max_ciclos > 0 && ciclosB >= max_ciclos) {
                    reseteaBarrido();
                } else {
                    realzaBarrido(idFilaB, idColumnaB, modoSec);
                }
            }
        }
    }

    /**
     * Moves to the next row with activable cells and returns true if the scan wrapped. With ARRABA
     * and 3 rows the order is 0, 1, 2, bar (idFilaB stays 3), then 0 with a wrap counted; in the
     * other direction it is 2, 1, 0 with the wrap counted on reaching the bar at -1, then 2. An
     * upward scan starting from -1 lands on the bar first.
     */
    private boolean sigFila() {
        int filaActual = idFilaB;
        boolean hayVuelta = false;
        while (true) {
            boolean sBajar = Principal.misPreferencias.getDirVerBarrido() == DirVerBar.ARRABA;
            if (sBajar) {
                // Si baja también salta la barra
                if (++idFilaB >= numFilas) {
                    if (Principal.getBarra().esActivable() && !ultimoBarra) {
                        ultimoBarra = true;
                    } else {
                        idFilaB = -1;
                        ultimoBarra = false;
                        hayVuelta = true;
                    }
                }
            } else {
                if (--idFilaB == -1)
                    hayVuelta = true;
                if (idFilaB < 0) {
                    if (Principal.getBarra().esActivable() && !ultimoBarra) {
                        ultimoBarra = true;

                    } else {
                        idFilaB = numFilas - 1;
                        ultimoBarra = false;
                    }
                }
            }
            // Reaching the starting row again ends the loop, so a grid with no activable row
            // cannot loop forever.
            if (idFilaB == filaActual)
                break;
            // After a downward wrap the index is -1; row 0 is tried next.
            if (idFilaB < 0 && !ultimoBarra) {
                idFilaB = 0;
            }
            int[] qCelda = new int[] { 0, 0 };
            int numIterables = miGrid.numCeldasActivables(idFilaB, idColumnaB,
                    qCelda);
            // The bar stop is accepted without checking grid cells.
            if (numIterables > 0 || ultimoBarra)
                break;
        }

        if (hayVuelta)
            ciclosB++;
        return hayVuelta;
    }

    /**
     * Moves to the next column with activable cells in the current row, or the whole grid when
     * idFilaB is -1; with 4 columns moving right, column 3 wraps through -1 to 0 and one cycle is
     * counted.
     */
    private boolean sigColumna() {
        int columaActual = idColumnaB;
        boolean hayVuelta = false;

        while (true) {
            boolean dIzq = Principal.misPreferencias.getDirHorBarrido() == DirHorBar.IZQDER;
            if (dIzq) {
                if (++idColumnaB >= numColumnas) {
                    idColumnaB = -1;
                    hayVuelta = true;
                }
            } else {
                if (--idColumnaB == -1)
                    hayVuelta = true;

                if (idColumnaB < 0)
                    idColumnaB = numColumnas - 1;
            }
            if (idColumnaB == columaActual)
                break;
            if (idColumnaB < 0)
                idColumnaB = 0;

            int[] qCelda = new int[] { 0, 0 };
            int numIterables = miGrid.numCeldasActivables(idFilaB, idColumnaB,
                    qCelda);
            if (numIterables > 0)
                break;
        }

        if (hayVuelta)
            ciclosB++;
        return hayVuelta;
    }

    /**
     * Steps cell by cell. Wraps counted by the row and column helpers are undone and one cycle is
     * added only when the row stepping wrapped; in a 2x2 grid scanned right and down, (0, 1)
     * becomes (1, 0).
     */
    private boolean sigCelda() {
        int ciclosA = ciclosB;
        boolean hayVuelta = false;
        // Iniciamos el recorrido desde el principio
        if (idFilaB < 0) {
            idColumnaB = -1; // leaving the bar stop, which keeps a column when rows run upwards
            hayVuelta = sigFila();
        }
        // Running past the row's last column moves to the next row and starts it again from its
        // first activable column.
        if (sigColumna()) {
            idColumnaB = -1;
            if (sigFila()) { // Decimos que se ha avanzado una fila
                hayVuelta = true;
            }
            sigColumna();
        }
        // Solo cuenta como vuelta completa la de la celda, no las parciales
        ciclosB = ciclosA;
        if (hayVuelta)
            ciclosB = ciclosA + 1;
        return hayVuelta;
    }

    /**
     * Permite cambiar el grosor de los bordes del barrido
     * 
     * @param nGrosor
     *            indica el nuevo valor del grosor
     */
    public void setGrosorBarrido(int nGrosor) {
        // Applies the same resource factor as the constructor; shapes already shown keep their old
        // width.
        grosorBarrido = nGrosor
                * contexto.getResources().getInteger(
                        R.integer.grosor_borde_factor);
    }

    /**
     * Permite cambiar el grosor de los bordes de la activación
     * 
     * @param nGrosor
     *            indica el nuevo valor del grosor
     */
    public void setGrosorActivacion(int nGrosor) {
        grosorActivacion = nGrosor
                * contexto.getResources().getInteger(
                        R.integer.grosor_borde_factor);
    }

    /**
     * Permite cambiar el color de los bordes del barrido
     * 
     * @param nColor
     *            indica el nuevo color
     */
    public void setColorBarrido(int nColor) {
        // Takes effect on the next drawn shape, not on the current layers.
        colorBarrido = nColor;
    }

    /**
     * Permite cambiar el color de los bordes de la activación
     * 
     * @param nColor
     *            indica el nuevo color
     */
    public void setColorActivacion(int nColor) {
        colorActivacion = nColor;
    }

    public void setOnDibujoCompletadoListener(OnDibujoCompletadoListener listener) {
        OnDibComp = listener;
    }

    public OnDibujoCompletadoListener getOnDibujoCompletadoListener() {
        return OnDibComp;

    }

    public void removeOnDibujoCompletadoListener() {
        this.OnDibComp = null;
    }

    /**
     * Timer loop: run executes on the handler thread, posts one scan step to the UI thread and
     * reposts itself every tiempoMs. parado is volatile because the UI thread writes it and both
     * threads read it.
     */
    private class MiRunnable implements Runnable {

        private int tiempoMs;
        private Handler handler;
        private volatile boolean parado = false;

        public MiRunnable(int tiempoMs, Handler handler) {
            this.tiempoMs = tiempoMs;
            this.handler = handler;
        }

        public void run() {

            // A tick already running when para was called returns without rescheduling.
            if (this.parado) {
                return;
            } else {
                // Con esto ejecutamos sigBarrido en la UI thread
                // pues este run se ejecuta en el hilo del handler
                Activity activity = (Activity) contexto;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!parado) // a step still queued for the UI thread when the scan stopped or restarted
                            Barrido.this.sigBarrido(true);
                    }
                });
                // The next tick is scheduled without waiting for the UI step, so the interval is
                // counted from the post, not from the end of the step.
                handler.postDelayed(this, this.tiempoMs);
            }
        }

        /**
         * Setting the flag first makes a step still queued on the UI thread do nothing;
         * removeCallbacks drops the pending tick, and quitSafely ends the looper after any
         * messages already due.
         */
        public void para() {
            parado = true;

            handler.removeCallbacks(this);
            // The thread is not used again: a new start makes a new one.
            handler.getLooper().quitSafely();
        }

        public void empieza() {
            parado = false;

            handler.postDelayed(this, 0);
        }

        /**
         * Cancels the pending tick and schedules the next one a full interval later, so the
         * current highlight stays on screen for tiempoMs.
         */
        public void resetea() {
            parado = false;
            handler.removeCallbacks(this);
            handler.postDelayed(this, tiempoMs);
        }

        public boolean estaActivo() {
            return !parado;

        }

    };

}

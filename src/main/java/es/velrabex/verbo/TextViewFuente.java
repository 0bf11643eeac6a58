/*
 * A TextView that loads its typeface from app assets, applies padding from dimension resources,
 * takes text sizes in pixels and can force upper or lower case on its text. It can also act as a
 * clock. setClock picks the date/time format and enables clock mode, which must happen before the
 * view is attached, because only onAttachedToWindow starts the ticker. The ticker reschedules
 * itself on each whole second until the view is detached.
 */
package es.velrabex.verbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.Calendar;

public class TextViewFuente extends TextView {

    public enum CasoTexto {MAY, MIN, ORI}

    private Handler mHandler;
    private boolean mTickerStopped = false;
    private boolean isClock = false;
    String mFormat;
    private Runnable mTicker;
    Calendar mCalendar;
    private Context contexto;


    public TextViewFuente(Context context) {
        this(context, null);
    }

    public TextViewFuente(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        contexto = context;
        int paddingVert = (int) contexto.getResources().getDimension(R.dimen.padding_text_vert);
        int paddingHorz = (int) contexto.getResources().getDimension(R.dimen.padding_text_horz);
        setPadding(paddingHorz, paddingVert, paddingHorz, paddingVert);
    }

    public boolean setFuente(String familia, String estilo) {
        boolean resultado;
        // Rutas donde pueden estar guardadas las fuentes
        String nombreFuente = "fonts/" + familia + "/" + familia + "-" + estilo + ".ttf";
        Typeface tp;
        try {
            // Cargar la fuente
            tp = Typeface.createFromAsset(contexto.getAssets(), nombreFuente);
            // Asignarla
            setTypeface(tp);
            resultado = true;
        } catch (Exception e) {
            // Any failure to load or apply the font only yields false, and the previous typeface
            // is kept.
            resultado = false;
        }

        return resultado;
    }


    @Override
    public void setTextSize(final float size) {
        // The size is always taken as raw pixels, so no sp or density scaling is applied.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onPreDraw() {
        return super.onPreDraw();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public float getAlturaFuente(Context context, float altoTotal) {
        // Mide la vista limitando su altura a altoTotal
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.makeMeasureSpec((int) altoTotal, MeasureSpec.AT_MOST));

        return getMeasuredHeight();
    }

    public void setClock(boolean fecha, boolean hora) {

        String[] dateStringFormats = new String[]{
                "dd-MM-yyyy",
                "k:mm",
                "dd-MM-yyyy k:mm"};

        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }
        if (fecha && hora) {
            mFormat = dateStringFormats[2];
        } else if (fecha && !hora) {
            mFormat = dateStringFormats[0];
        } else {
            mFormat = dateStringFormats[1];
        }
        isClock = true;

    }

    public void setCaso(CasoTexto caso) {
        // ORI leaves the text as it is; the conversions use the default locale.
        switch (caso) {
            case MAY:
                setText(getText().toString().toUpperCase());
                break;
            case MIN:
                setText(getText().toString().toLowerCase());
                break;
        }
    }

    public void setTexto(String textoAMostrar, CasoTexto caso) {

        setText(textoAMostrar);
        // setCaso reads the current text, so it must run after setText.
        setCaso(caso);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isClock) {
            mTickerStopped = false;
            mHandler = new Handler();
            /**
             * requests a tick on the next hard-second boundary
             */
            mTicker = new Runnable() {
                // Holds the last shown string, so setText runs only when it changes; with "k:mm"
                // that is once a minute even though the ticker runs every second.
                String texto = "";

                public void run() {
                    if (mTickerStopped) return;
                    mCalendar.setTimeInMillis(System.currentTimeMillis());
                    String nuevotexto = DateFormat.format(mFormat, mCalendar).toString();
                    if (!nuevotexto.equals(texto)) {
                    texto = nuevotexto;
                    setText(texto);
                    invalidate();
                    }

                    long now = SystemClock.uptimeMillis();
                    // Rounds up to the next whole second of uptime; for example, now = 12345 gives
                    // next = 12345 + 655 = 13000.
                    long next = now + (1000 - now % 1000);
                    mHandler.postAtTime(mTicker, next);
                }
            };
            // The first run updates the text at once and schedules the following tick.
            mTicker.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (isClock) {
            // The queued tick is removed, so a new attach starts the only ticker.
            mTickerStopped = true;
            mHandler.removeCallbacks(mTicker);
        }
    }

}

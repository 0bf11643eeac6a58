/*
 * Renders one grid cell model as a tappable view: a background shape with optional shadow and
 * border, plus an image and a text child positioned inside it. The constructor inflates the
 * children, configures the text child for the cell's content type, then calls dibujaEstilo, which
 * builds the outline, the clip path and the usable content area (altoCont, anchoCont, padContArr,
 * padContAba). colocaImagenTexto then uses those values to size and place the two children, so it
 * must run after dibujaEstilo. actualizaCeldaView repeats the layout when the text and Bitmap are
 * already known. The fade and switch-off states change alpha and whether esActivable allows
 * activation, and activate forwards presses to Principal.
 */
package es.velrabex.verbo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

// ============================================= CeldaView ========================================

public class CeldaView extends VerboActivableView
{
    /**
     * Model for this view; set before the disabled check, so the grid getters work even for
     * disabled cells.
     */
    private Celda celda = null;    // Celda modelo
    private Context contexto = null;
    /**
     * Left null for disabled cells, because the constructor returns before it is set; otherwise NO
     * until desvanece changes it.
     */
    private Desvanecida desvanecida;
    /**
     * Clamped to zero or more by the constructor and left at 0 for disabled cells; every shape and
     * size calculation uses them.
     */
    private int anchoCelda, altoCelda;  // Dimensiones de la celda
    /**
     * altoCont, anchoCont and the two vertical paddings are written by dibujaEstilo and read by
     * both layout methods, so they are valid only after dibujaEstilo has run.
     */
    private float altoCont = 0;     // Alto de contenido (disponible para texto e imagen)
    private float anchoCont = 0;    // Ancho de contenido (disponible para texto e imagen)
    private int padContArr = 0;     // Padding contenido top
    private int padContAba = 0;     // Padding contenido bottom
    private int padContIzq = 0;     // Padding contenido, por izquierda
    /**
     * Set by apaga and cleared by enciende; while true, esActivable returns false.
     */
    private boolean apagada = false;
    // Recorte de la figura de la celda
    private Path pathRecorte;
    private ImageView imagenView;
    private TextViewFuente textoView;
    private BitmapFactory.Options bmOpt;
    private Bitmap originalBm;

    /**
     * Text case used by setTexto and the layout methods; it stays ORI until colocaImagenTextoMedio
     * reads it from the style.
     */
    private TextViewFuente.CasoTexto caso = TextViewFuente.CasoTexto.ORI;

    // Dibuja en pantalla la forma geométrica de la celda
    public CeldaView(Context contexto, Celda celda, int anchoCelda, int altoCelda, boolean sombra)
    {
        // The layout is inflated into this view first, so the two child lookups below find their
        // views before anything else uses them.
        super(contexto);
        inflate(contexto, R.layout.layout_celda, this);
        imagenView = findViewById(R.id.imagen);
        textoView = findViewById(R.id.texto);

        textoView.setPadding(0, 0, 0, 0);    // Quitar el padding por defecto del TextView

        // Model and context are stored before the disabled check; a disabled cell ends up with no
        // background, no clip and no listeners.
        this.celda = celda;
        this.contexto = contexto;

        // Si la celda está deshabilitada, omitir la inicializacion
        if(celda.getDeshabCel())
            return;

        desvanecida = Desvanecida.NO;   // Por defecto, celda no desvanecida

        // Las dimensiones no positivas se toman como 0
        this.anchoCelda = anchoCelda <= 0 ? 0 : anchoCelda;
        this.altoCelda = altoCelda <= 0 ? 0 : altoCelda;

        this.sombra = sombra;


        // For date/time content the text child works as a clock, and every text change is written
        // back to the model, so the model always holds the displayed clock text.
        if(celda.getContTexto() instanceof CntTxtFechaHora)
        {
            textoView.setClock(((CntTxtFechaHora)celda.getContTexto()).getMuestraFecha(),((CntTxtFechaHora)celda.getContTexto()).getMuestraHora());
            textoView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Se guarda en el modelo de la celda
                    CharSequence nuevoTexto = textoView.getText();
                    CeldaView.this.celda.setTexto(nuevoTexto.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }//if
        else if (celda.getContTexto() instanceof CntTxtPredictivo)
        {
            // Long text is cut in the middle for predictive content and at the end for notes and
            // answers; other content types are not ellipsized.
            textoView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        }
        else if (celda.getContTexto() instanceof CntTxtNota)
        {
            textoView.setEllipsize(TextUtils.TruncateAt.END);
        }
        else if (celda.getContTexto() instanceof CntTxtRespuesta)
        {
            textoView.setEllipsize(TextUtils.TruncateAt.END);
        }
        else
        {
            textoView.setEllipsize(null);
        }

        // Dibuja la celda con el estilo elegido
        dibujaEstilo();

        // In BAR access mode the cell takes no touches or clicks; in other modes the base class's
        // touch and click listeners handle activation.
        if(Principal.misPreferencias.getModoAcceso().equals(Preferencias.ModoAcc.BAR))
            this.setClickable(false);
        else
        {
            this.setClickable(true);
            this.setOnTouchListener(new VerboActivableView.VerboActivableViewTouchListener());
            this.setOnClickListener(new VerboActivableView.VerboActivableViewClickListener());
        }//else acceso

        // Forces software rendering on API levels above Honeycomb, so the clipPath in onDraw and
        // the layered background are drawn by the software canvas.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
            setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Coloca la imagen y el texto
        colocaImagenTexto();
    }//CeldaView

    // Devuelve el texto mostrado
    public String getTexto()
    {
        return textoView.getText().toString();
    }
    /**
     * nTexto must be non-null, since it is compared with "" after being stored; empty text makes
     * the child GONE so it takes no layout space.
     */
    public void setTexto(String nTexto)
    {
        // Returns without touching the model when the text child was not found.
        if(textoView == null)
        {
            return;
        }
        textoView.setTexto(nTexto, caso);
        celda.setTexto(nTexto);
        if(nTexto.equals(""))
            textoView.setVisibility(GONE);
        else
            textoView.setVisibility(VISIBLE);
    }
    public Celda getCelda()
    {
        return celda;
    }

    /**
     * Both getters return the clamped size, which is 0 for a disabled cell.
     */
    public int getAnchoCeldaV()
    {
        return anchoCelda;
    }
    public int getAltoCeldaV()
    {
        return altoCelda;
    }

    /**
     * Grid position and span getters read straight from the model.
     */
    public int getFila()
    {
        return celda.getFila();
    }

    public int getColumna()
    {
        return celda.getColumna();
    }

    public int getFilaSpan()
    {
        return celda.getFilaSpan();
    }

    public int getColumnaSpan()
    {
        return celda.getColSpan();
    }

    // Indica si la celda es activable o no
    @Override
    public boolean esActivable()
    {
        // All four conditions are needed: an enabled cell with at least one command, not faded,
        // and not switched off by apaga.
        return !celda.getDeshabCel() && celda.getNumComandos() >= 1 && desvanecida == Desvanecida.NO && !apagada;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is set after super.onDraw, so it limits only what is drawn later on this
        // canvas, such as the children, to the inner shape; no clip exists while pathRecorte is
        // null.
        super.onDraw(canvas);
        // Recorta a la forma de la celda
        if(pathRecorte != null)
            canvas.clipPath(pathRecorte);
    }//onDraw

    // -------------------------------------------------------------------------------------------------
    // Dibuja el estilo de la celda
    public void dibujaEstilo()
    {
        // Without a style nothing is drawn, and pathRecorte and the content sizes keep their
        // previous values.
        EstiloCelda est = celda.getEstilo();
        if(est == null)
            return;

        Resources res = getResources();

        int colFondo = est.getColorFondo();
        int colBorde = est.getColorBorde();

        int tamBorde = est.getTamBorde();

        // path is the outer outline, with the border stroke centred on it; pathRecorte is a second
        // figure inside the border, used for clipping.
        Path path = new Path();
        String forma = est.getForma();


        // Shapes are told apart by comparing against string resources; the last branch handles
        // plain and rounded rectangles.
        if (forma.equals(res.getString(R.string.folder)))
        {
            // The folder outline is built twice, once for drawing and once for clipping; the top
            // 10% is left to the tab, e.g. altoCelda 100 gives altoCont 90 and padContArr 10.
            pathCarpeta(path, tamBorde, anchoCelda, altoCelda);

            // Path de recorte con la misma figura
            pathRecorte = new Path();
            pathCarpeta(pathRecorte, tamBorde, anchoCelda, altoCelda);
            altoCont = altoCelda * 0.90f;
            anchoCont = anchoCelda;
            padContArr = (int)(altoCelda*0.10f);
        }//if
        else if (forma.equals(res.getString(R.string.circle)))
        {
            // Radius is half the shorter side, e.g. a 120x80 cell gives r 40; with tamBorde 4 the
            // outline radius is 38 and the clip radius 36 (tamBorde / 2 is integer division, so a
            // 5px border also gives 38).
            float r = Math.min(altoCelda, anchoCelda) / 2f;

            path.addCircle(anchoCelda / 2f, altoCelda / 2f, r - tamBorde / 2, Path.Direction.CW);

            // Path de recorte, dentro del borde
            pathRecorte = new Path();
            pathRecorte.addCircle(anchoCelda / 2f, altoCelda / 2f, r - tamBorde, Path.Direction.CW);

            // A tall cell centres the content in 80% of the circle: altoCelda 120, anchoCelda 80
            // gives r 40 and padding (int)(60 - 32) = 28 above and below.
            if(altoCelda>anchoCelda)
            {
                padContArr = (int) (altoCelda / 2 - r * 0.8f);
                padContAba = (int) (altoCelda / 2 - r * 0.8f);
            }//if
            else
            {
                // A wide or square cell gets 20% of the radius as padding, e.g. r 40 gives 8 above
                // and below.
                padContArr = (int)(r*0.2f);    //para margenes (se distribuyen a ambos lados)
                padContAba = padContArr;
            }//else
            // The content square has side 1.6 times the radius, e.g. r 40 gives 64.
            altoCont = anchoCont = r*2*0.8f;  //*0.8f para que el contenido no interfiera con el borde

        }//else if CIRCLE
        else
        {
            // Rectangulos, con o sin esquinas redondeadas
            float esq = 0f;
            float menCont = 0f;  // Radio para el recorte del contenido

            // The style radius is a fraction of the shorter side; radius 0.2, shorter side 100 and
            // tamBorde 4 give menEnv 16, outline corner 8 and clip corner 6, each raised to 0 if
            // negative.
            if (forma.equals(res.getString(R.string.roundrect)))
            {
                float redondezBorde = est.getRadioBorde();

                float menEnv = redondezBorde * Math.min(anchoCelda, altoCelda) - tamBorde;
                esq = menEnv*0.5f;
                menCont = esq - (tamBorde*0.5f);
                if(esq<0)
                    esq = 0.0f;
                if(menCont<0)
                    menCont = 0.0f;
            }

            // The outline is inset by half the border so the centred stroke stays inside the
            // bounds; the clip rectangle is inset by the whole border.
            int mitadBorde = tamBorde/2;
            path.addRoundRect(new RectF(mitadBorde, mitadBorde, anchoCelda-mitadBorde, altoCelda-mitadBorde), esq, esq, Path.Direction.CW);

            // Path de recorte, dentro del borde
            pathRecorte = new Path();
            pathRecorte.addRoundRect(new RectF(tamBorde, tamBorde, anchoCelda-tamBorde, altoCelda-tamBorde), menCont, menCont, Path.Direction.CW);
            // Rectangles give the whole cell to the content; the vertical paddings are not changed
            // here.
            altoCont = altoCelda;
            anchoCont = anchoCelda;
        }

        // Esquema de pintado
        ShapeDrawable dibujo = new ShapeDrawable(new PathShape(path, anchoCelda, altoCelda));
        dibujo.getPaint().setColor(colFondo);
        dibujo.getPaint().setStyle(Paint.Style.FILL);

        // The shift keeps the sign, so an alpha of 255 gives -1 and an alpha of 0 gives 0; the
        // value is only ever compared with zero.
        int nivelAlfaBorde = colBorde >> 24;    // Nivel de transparencia del color del borde
        // A shadow is added only when requested and something is visible: a fill with non-zero
        // alpha, or a border with width and alpha.
        if(sombra && (colFondo != 0 && (colFondo >> 24)!= 0 || (tamBorde != 0 & nivelAlfaBorde != 0)))
        {
            // Three copies of the outline in one grey level, with alpha 50, 80 and 180, are
            // stacked under the fill to draw the shadow.
            int compLumSombra = Principal.getCompLuminanciaSombra();
            int colorCapa4Sombra = Color.argb(180, compLumSombra, compLumSombra, compLumSombra);
            int colorCapa3Sombra = Color.argb(80, compLumSombra, compLumSombra, compLumSombra);
            int colorCapa2Sombra = Color.argb(50, compLumSombra, compLumSombra, compLumSombra);
            ShapeDrawable capa4Sombra = new ShapeDrawable(new PathShape(path, anchoCelda, altoCelda));
            capa4Sombra.getPaint().setStyle(Paint.Style.FILL);
            capa4Sombra.getPaint().setColor(colorCapa4Sombra);

            ShapeDrawable capa3Sombra = new ShapeDrawable(new PathShape(path, anchoCelda, altoCelda));
            capa3Sombra.getPaint().setStyle(Paint.Style.FILL);
            capa3Sombra.getPaint().setColor(colorCapa3Sombra);

            ShapeDrawable capa2Sombra = new ShapeDrawable(new PathShape(path, anchoCelda, altoCelda));
            capa2Sombra.getPaint().setStyle(Paint.Style.FILL);
            capa2Sombra.getPaint().setColor(colorCapa2Sombra);

            if(tamBorde > 0 && nivelAlfaBorde != 0)
            {
                ShapeDrawable capaBorde = new ShapeDrawable(new PathShape(path, anchoCelda, altoCelda));
                capaBorde.getPaint().setColor(colBorde);
                capaBorde.getPaint().setStyle(Paint.Style.STROKE);
                capaBorde.getPaint().setStrokeWidth(tamBorde);

                // Layer 0 is the bottom layer. Insets run left, top, right, bottom: the fill and
                // border sit 2px in from the top and left and 3px in from the right and bottom, so
                // the darkest ring shows 1px on the right and bottom and the lighter rings frame
                // all sides.
                LayerDrawable capaBordeDef = new LayerDrawable(new Drawable[]{capa2Sombra, capa3Sombra, capa4Sombra, dibujo, capaBorde});
                capaBordeDef.setLayerInset(4, 2, 2, 3, 3);
                capaBordeDef.setLayerInset(3, 2, 2, 3, 3);
                capaBordeDef.setLayerInset(2, 2, 2, 2, 2);
                capaBordeDef.setLayerInset(1, 1, 1, 1, 1);
                capaBordeDef.setLayerInset(0, 0, 0, 0, 0);

                setBackgroundDrawable(capaBordeDef);
            }
            else {
                LayerDrawable capaBordeDef = new LayerDrawable(new Drawable[]{capa2Sombra, capa3Sombra, capa4Sombra, dibujo});
                capaBordeDef.setLayerInset(3, 2, 2, 3, 3);
                capaBordeDef.setLayerInset(2, 2, 2, 2, 2);
                capaBordeDef.setLayerInset(1, 1, 1, 1, 1);
                capaBordeDef.setLayerInset(0, 0, 0, 0, 0);

                setBackgroundDrawable(capaBordeDef);
            }//else (no borde)
        }//if (sombra)
        else if(tamBorde > 0 && nivelAlfaBorde != 0)
                {
                    ShapeDrawable capaBorde = new ShapeDrawable(new PathShape(path, anchoCelda, altoCelda));
                    capaBorde.getPaint().setColor(colBorde);
                    capaBorde.getPaint().setStyle(Paint.Style.STROKE);
                    capaBorde.getPaint().setStrokeWidth(tamBorde);

                    LayerDrawable capaBordeDef = new LayerDrawable(new Drawable[]{dibujo, capaBorde});
                    setBackgroundDrawable(capaBordeDef);
                }
                else
                        setBackgroundDrawable(dibujo);
    }//dibujaEstilo


    // Distribuye la imagen y el texto por el layout
    private void colocaImagenTexto()
    {
        // The style must be non-null here and the image path non-null, since File rejects a null
        // path.
        EstiloCelda est = celda.getEstilo();

        String ajuste = est.getAjusteImagen();
        String ima = celda.getImagenPath();
        File imagenArchivo = new File(ima);

        if(imagenArchivo != null && !imagenArchivo.exists())
            imagenArchivo = null;

        // The image child is hidden when the file does not exist or the style's image fit is the
        // hide value; nothing here makes it visible.
        if(imagenArchivo == null || ajuste.equals(getResources().getString(R.string.hide)))
            imagenView.setVisibility(GONE);

        // The File, or null, is passed on as an Object; colocaImagen picks the file or Bitmap
        // overload by its runtime type.
        colocaImagenTextoMedio(celda.getTexto(), imagenArchivo);

        return;

    }//colocaImagenTexto
    // Si ya se sabe la imagen y el String del texto
    public void actualizaCeldaView(String textoNuevo, Bitmap imagenBmp)
    {
        Resources res = getResources();
        EstiloCelda est = celda.getEstilo();

        String ajuste = est.getAjusteImagen();

        // The image child's visibility follows the given Bitmap and the hide fit; the model text
        // is updated only after the layout has been redone.
        if(imagenBmp == null || ajuste.equals(res.getString(R.string.hide)))
            imagenView.setVisibility(GONE);
        else
            imagenView.setVisibility(VISIBLE);

        actualizaCeldaViewMedio(textoNuevo, imagenBmp);
        celda.setTexto(textoNuevo);

        return;

    }//actualizaCeldaView

    // Ubica la imagen y el texto
    private void colocaImagenTextoMedio(String textoNuevo, Object imagenBmp)
    {
        Resources res = getResources();
        EstiloCelda est = celda.getEstilo();
        String ajuste;
        int tamBorde = est.getTamBorde();
        int margenTexto = est.getMargenTexto();
        int margenImagen = est.getMargenImagen();
        String tipoFuente = est.getFamiliaFuente();
        String estiloFuente = est.getEstiloFuente();
        // Font, size, colours and font padding come from the style on every call, so style changes
        // take effect on the next layout.
        textoView.setFuente(tipoFuente, estiloFuente);
        float tamFuente = est.getTamFuente();
        textoView.setTextSize(tamFuente);
        int colorTexto = est.getColorTexto();
        textoView.setTextColor(colorTexto);
        int colorFondoTexto = est.getColorFondoTexto();
        textoView.setBackgroundColor(colorFondoTexto);
        textoView.setIncludeFontPadding(false);   // para quitar el padding arriba y abajo por defecto

        // Read here so that later calls to setTexto use the style's case.
        caso = est.getCasoTexto();

        // Posición horizontal (izq-centro-der)
        RelativeLayout.LayoutParams lpTextoView = (RelativeLayout.LayoutParams)textoView.getLayoutParams();
        // addRule changes only the named rule, so rules added earlier to the same params stay set
        // on later calls.
        lpTextoView.addRule(RelativeLayout.CENTER_HORIZONTAL);              // Posicion horizontal
        // The side margin is border plus text margin, e.g. tamBorde 3 and margenTexto 5 give 8;
        // the top and bottom margins start at the border width.
        int mH = tamBorde + margenTexto;
        int mIzq = mH;
        int mT = tamBorde;
        int mB = tamBorde;

        // Posicion vertical
        String posText = est.getPosTexto();   //bottom, characters, middle, top
        String posTextSimple;
        // El texto se coloca si no está oculto y no es vacío, o si su contenido es
        // predictivo, de fecha/hora, nota o respuesta
        if(((!posText.equals(res.getString(R.string.hide))) && textoNuevo != null && !textoNuevo.equals("")) || ( celda.getContTexto() instanceof CntTxtPredictivo) || ( celda.getContTexto() instanceof CntTxtFechaHora) || ( celda.getContTexto() instanceof CntTxtNota) || ( celda.getContTexto() instanceof CntTxtRespuesta))
        {
            //posiciones que se permiten
            String[] posTextVert = posText.split("_");
            posTextSimple = posTextVert[0];

            if (posTextVert.length > 2) {
                textoView.setSingleLine(false);
                lpTextoView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mIzq = mH + padContIzq;
                mT = tamBorde + margenTexto + padContArr;
            }//if
            else {
                // Text at the bottom gets border, text margin and bottom padding below it, e.g. 3
                // + 5 + 8 = 16 for a circle with 8px padding; a first part that is neither bottom
                // nor top centres the text vertically.
                if (posTextSimple.equals(res.getString(R.string.bottom))) {
                    lpTextoView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    mT = tamBorde;
                    mB = tamBorde + margenTexto + padContAba;
                } else if (posTextSimple.equals(res.getString(R.string.top))) {
                    lpTextoView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    mT = tamBorde + margenTexto + padContArr;
                    mB = tamBorde;
                }//else if
                else
                    lpTextoView.addRule(RelativeLayout.CENTER_VERTICAL);
            }//else - dos posiciones maximas

            // Cap on text height, e.g. altoCont 90, margenTexto 5 and tamBorde 3 give 90 - 10 - 3
            // = 77.
            int alturaMaximaDestexto = (int)(altoCont - margenTexto*2 - tamBorde);

            textoView.setMaxHeight(alturaMaximaDestexto);
            textoView.setMinHeight(10);
            // Only static content gets its text here; other content types are not given text in
            // this method.
            if (celda.getContTexto() instanceof CntTxtEstatico)
                textoView.setTexto(textoNuevo, caso);

        }else{
            // Ponerlo como GONE (ni ocupa espacio ni tapa parte de la imagen)
            textoView.setVisibility(GONE);
            // Marks the text as not taking a top or bottom band, so the image code below reserves
            // no room for it.
            posTextSimple = "middle";
        }//else: textoView invisible

        if(imagenView.getVisibility() == VISIBLE)
        {
            // Posicion relativa del ImageView
            RelativeLayout.LayoutParams layoutParamsImagenView = (RelativeLayout.LayoutParams) imagenView.getLayoutParams();
            layoutParamsImagenView.addRule(RelativeLayout.CENTER_HORIZONTAL);  // Posicion horizontal
            ajuste = est.getAjusteImagen();

            int mHi;
            int mTi;
            int mBi;
            int altoTexto = 0;

            // With fill or fit the image uses the whole cell inside the border and no room is kept
            // for the text, which overlaps it.
            if (ajuste.equals(res.getString(R.string.fill)) || ajuste.equals(res.getString(R.string.fit)))
            {
                mTi = tamBorde;
                mBi = mTi;
                mHi = mTi;
            }
            else
            {
                mHi = tamBorde + margenImagen;

                // Se debe posicionar la imagen, SIEMPRE RESPECTO AL TEXTO
                if (textoView.getVisibility() != GONE && !posTextSimple.equals(getResources().getString(R.string.middle))) {
                    altoTexto = margenTexto + (int) textoView.getAlturaFuente(contexto, altoCont);

                    if (posTextSimple.equals(res.getString(R.string.top))) {
                        layoutParamsImagenView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                        // Wide margin fits leave the full text side margin between text and image;
                        // other fits leave only the border.
                        mTi = ajuste.equals(res.getString(R.string.margin_wide)) || ajuste.equals(res.getString(R.string.margin_wider))? mH : tamBorde;
                        mBi = tamBorde + margenImagen + padContAba;

                        altoTexto = altoTexto + padContArr;
                    }//if
                    else if (posTextSimple.equals(res.getString(R.string.bottom))) {
                        layoutParamsImagenView.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                        mBi = ajuste.equals(res.getString(R.string.margin_wide)) || ajuste.equals(res.getString(R.string.margin_wider)) ? mH : tamBorde;
                        mTi = tamBorde + margenImagen + padContArr;

                        altoTexto = altoTexto + padContAba;
                    }//else if
                    else
                    {
                        // Any other first part keeps the image inside the borders only.
                        mTi = tamBorde;
                        mBi = tamBorde;
                    }
                }//if
                else
                {
                    // With no text band the image gets image margin plus the shape paddings above
                    // and below.
                    mTi = tamBorde + margenImagen + padContArr;
                    mBi = tamBorde + margenImagen + padContAba;
                }//else
            }//else fit o fill

            // Fill crops to cover the area; every other fit scales the image to fit inside it.
            ImageView.ScaleType stype = ImageView.ScaleType.CENTER_INSIDE;
            if(ajuste.equals(res.getString(R.string.fill)))
                stype = ImageView.ScaleType.CENTER_CROP;

            imagenView.setScaleType(stype);

            // Obtener la imagen redimensionada al area restante despues de colocar el texto
            int ancoImagen = anchoCelda - mHi - mHi;
            int altoImagen = altoCelda - mTi - mBi - altoTexto;

            // The bitmap is scaled to the final area before the params are set; a zero or negative
            // area skips it and leaves the previous image.
            colocaImagen(imagenView, imagenBmp, altoImagen, ancoImagen);

            layoutParamsImagenView.setMargins(mHi, mTi, mHi, mBi);

            layoutParamsImagenView.height = altoImagen;
            layoutParamsImagenView.width = ancoImagen;
            imagenView.setLayoutParams(layoutParamsImagenView);
        }//if imagen visible

        // Text margins are applied even when the text child is GONE.
        lpTextoView.setMargins(mIzq, mT, mH, mB);

        textoView.setLayoutParams(lpTextoView);
    };//colocaImagenTextoMedio()

    // Recoloca el texto y la imagen (Bitmap) ya conocidos
    public void actualizaCeldaViewMedio(String textoNuevo, Bitmap imagenBmp)
    {
        Resources res = getResources();
        EstiloCelda est = celda.getEstilo();
        int tamBorde = est.getTamBorde();
        int margenTexto = est.getMargenTexto();
        String ajuste = est.getAjusteImagen();

        // Posición vertical (bottom, middle o top)
        String posText = est.getPosTexto();
        String posTextSimple;

        // All margins start at 0 on every call.
        int mH = 0, mT = 0, mB = 0;

        // El texto se coloca si no está oculto y no es vacío, o si su contenido es
        // predictivo o de fecha/hora
        if(((!posText.equals(res.getString(R.string.hide))) && textoNuevo != null && !textoNuevo.equals("")) || ( celda.getContTexto() instanceof CntTxtPredictivo) || ( celda.getContTexto() instanceof CntTxtFechaHora))
        {
            // Made visible again because an earlier call may have set it to GONE.
            textoView.setVisibility(VISIBLE);

            //posiciones que se permiten
            String[] posTextVert = posText.split("_");
            posTextSimple = posTextVert[0];

            // Posicion relativa del TextView
            RelativeLayout.LayoutParams lpTextoView = (RelativeLayout.LayoutParams)textoView.getLayoutParams();
            // Multi-line text is left-aligned with the text margin, and any margin-based image fit
            // is treated as fit.
            if (posTextVert.length > 2)
            {
                textoView.setSingleLine(false);
                if(ajuste.equals(res.getString(R.string.margin_narrow)) || ajuste.equals(res.getString(R.string.margin_wide)) || ajuste.equals(res.getString(R.string.margin_wider)))
                    ajuste = res.getString(R.string.fit);
                lpTextoView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mH = margenTexto;
            }//if
            else
            {
                lpTextoView.addRule(RelativeLayout.CENTER_HORIZONTAL);
                mH = tamBorde;
            }//else - dos posiciones maximas

            if(posTextSimple.equals(res.getString(R.string.bottom)))
            {
                lpTextoView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mT = 0;
                mB = tamBorde + margenTexto + padContAba + 0;
            }//if
            else if (posTextSimple.equals(res.getString(R.string.top)))
            {
                lpTextoView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                mT = tamBorde + margenTexto + padContArr + 0;
                mB = 0;
            }//else if
            else
            {
                lpTextoView.addRule(RelativeLayout.CENTER_VERTICAL);
                mT = 0;
                mB = 0;
            }//else

            // Here the border is subtracted twice, e.g. altoCont 90, margenTexto 5 and tamBorde 3
            // give 74.
            int alturaMaximaDestexto = (int)(altoCont - margenTexto*2 - tamBorde*2);
            textoView.setMaxHeight(alturaMaximaDestexto);
            lpTextoView.setMargins(mH, mT, mH, mB);
            textoView.setLayoutParams(lpTextoView);

            // Text is set after its layout params, for every content type that reaches this
            // branch.
            textoView.setTexto(textoNuevo, caso);
        }//if texto visible
        else
        {
            // Lo ponemos como GONE. Asi no ocupa espacio ni tapa parte de la imagen
            textoView.setVisibility(GONE);
            posTextSimple = "middle";
        }//else

        // The same margin variables are reused for the image.
        mT = 0;
        mB = 0;

        if(imagenView.getVisibility() == VISIBLE)
        {
            // Posicion relativa del ImageView
            RelativeLayout.LayoutParams layoutParamsImagenView = (RelativeLayout.LayoutParams) imagenView.getLayoutParams();
            layoutParamsImagenView.addRule(RelativeLayout.CENTER_HORIZONTAL);  // Posicion horizontal

            int margenImagen = est.getMargenImagen();
            int altoImagen;
            int anchoImagen;

            if(textoView.getVisibility() != GONE && !posTextSimple.equals(getResources().getString(R.string.middle)))
            {
                // Here the reserved text height is only the font height; the text margin is
                // subtracted in the size formulas below.
                int altoTexto = (int) textoView.getAlturaFuente(contexto, altoCont);

                if (posTextSimple.equals(res.getString(R.string.top)))
                {
                    layoutParamsImagenView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    // Text on top anchors the image to the bottom, with bottom padding plus border
                    // below it, plus the image margin for wide fits.
                    mB = padContAba + tamBorde;

                    if(ajuste.equals(res.getString(R.string.margin_wide)) || ajuste.equals(res.getString(R.string.margin_wider)))
                    {
                        mB = mB + margenImagen;

                        // e.g. altoCont 100, font height 20, margenTexto 5, margenImagen 4,
                        // tamBorde 3 give 100 - 20 - 10 - 4 - 6 = 60; anchoCont 120 gives 120 - 8
                        // - 6 = 106.
                        altoImagen = (int)(altoCont-altoTexto-margenTexto*2-margenImagen-tamBorde*2);
                        anchoImagen = (int)(anchoCont-margenImagen*2-tamBorde*2);
                    }
                    else if(ajuste.equals(res.getString(R.string.margin_narrow)))
                    {
                        // The narrow margin subtracts the text margin once and adds no image
                        // margin at the bottom, e.g. 100 - 20 - 5 - 4 - 6 = 65.
                        altoImagen = (int)(altoCont-altoTexto-margenTexto-margenImagen-tamBorde*2);
                        anchoImagen = (int)(anchoCont-margenImagen*2-tamBorde*2);
                    }
                    else
                    {
                        // Fit and fill take the whole content area inside the border and overlap
                        // the text.
                        altoImagen = (int)(altoCont-tamBorde*2);
                        anchoImagen = (int)(anchoCont-tamBorde*2);
                    }
                } //if
                else if (posTextSimple.equals(res.getString(R.string.bottom)))
                {
                    layoutParamsImagenView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    mT = padContArr + tamBorde;

                    if(ajuste.equals(res.getString(R.string.margin_wide)) || ajuste.equals(res.getString(R.string.margin_wider)))
                    {
                        mT = mT + margenImagen;

                        altoImagen = (int)(altoCont-altoTexto-margenTexto*2-margenImagen-tamBorde*2);
                        anchoImagen = (int)(anchoCont-margenImagen*2-tamBorde*2);
                    }else if(ajuste.equals(res.getString(R.string.margin_narrow)))
                    {
                        // With text at the bottom the narrow margin also adds the image margin on
                        // top.
                        mT = mT + margenImagen;

                        altoImagen = (int)(altoCont-altoTexto-margenTexto-margenImagen-tamBorde*2);
                        anchoImagen = (int)(anchoCont-margenImagen*2-tamBorde*2);
                    }
                    else
                    {
                        altoImagen = (int)(altoCont-tamBorde*2);
                        anchoImagen = (int)(anchoCont-tamBorde*2);
                    }
                } //else if
                else
                {
                    // Any other first part gives a zero size, so colocaImagen skips the bitmap and
                    // the view is sized 0x0.
                    altoImagen = 0;
                    anchoImagen = 0;
                }
            } //if
            else  // sin texto o en medio: la imagen puede ocupar todo el contenido
            {

                // With no text band, all margin fits add the image margin on both sides of the
                // paddings and border.
                mT = padContArr + tamBorde;
                mB = padContAba + tamBorde;

                if(ajuste.equals(res.getString(R.string.margin_wide)) || ajuste.equals(res.getString(R.string.margin_wider)) || ajuste.equals(res.getString(R.string.margin_narrow)))
                {
                    mT = mT + margenImagen;
                    mB = mB + margenImagen;

                    altoImagen = (int)(altoCont-margenImagen*2-tamBorde*2);
                    anchoImagen = (int)(anchoCont-margenImagen*2-tamBorde*2);
                }
                else
                {
                    altoImagen = (int)(altoCont-tamBorde*2);
                    anchoImagen = (int)(anchoCont-tamBorde*2);
                }
            }

            // The scale type changes only for fit or fill; other fits keep the type set earlier.
            if (ajuste.equals(res.getString(R.string.fit)))
                imagenView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            else if (ajuste.equals(res.getString(R.string.fill)))
                imagenView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            colocaImagen(imagenView, imagenBmp, altoImagen, anchoImagen);

            // The side margins are always the border width; the width itself comes from
            // anchoImagen.
            layoutParamsImagenView.setMargins(tamBorde, mT, tamBorde, mB);
            layoutParamsImagenView.height = altoImagen;
            layoutParamsImagenView.width = anchoImagen;
            imagenView.setLayoutParams(layoutParamsImagenView);
        }//if imagen visible
    }//actualizaCeldaViewMedio

    // Coloca la imagen según sea un archivo o un Bitmap
    private void colocaImagen(ImageView imagenView, Object imagen, int alto, int ancho)
    {
        // Any other type, including null, does nothing.
        if(imagen instanceof File)
            colocaImagen(imagenView, (File)imagen, alto, ancho);
        else if(imagen instanceof Bitmap)
            colocaImagen(imagenView, (Bitmap)imagen, alto, ancho);
    }//colocaImagen

    // Con un fichero en el argumento
    private void colocaImagen(ImageView imagenView, File archivoImg, int alto, int ancho)
    {
        // A missing file or non-positive size leaves the current image; escalaBitmap takes width
        // before height, the reverse of this method's order.
        if(archivoImg == null || ancho <= 0 || alto <= 0)
             return;

        imagenView.setImageBitmap(Utilidades.escalaBitmap(archivoImg.getAbsolutePath(), ancho, alto, true));
    }//colocaImagen

    // Con un Bitmap en el argumento
private void colocaImagen(ImageView imagenView, Bitmap imagen, int alto, int ancho)
    {
        // Same guard for a Bitmap; the argument order is swapped in the same way.
        if(imagen == null || ancho <= 0 || alto <= 0)
            return;
        imagenView.setImageBitmap(Utilidades.escalaBitmap(imagen, ancho, alto, true));
    }//colocaImagen

    /**
     * Builds the outline enlarged by tamGrosor, spanning (anchoCelda + tamGrosor) x (altoCelda +
     * tamGrosor) from the origin; returns null without a style. The shapes are told apart by
     * literal names, not string resources.
     */
    @Override
    public Path getShapeGrosor(int tamGrosor)
    {
        EstiloCelda est = celda.getEstilo();
        if(est == null)
            return null;

        Path pathPer = new Path();
        String forma = est.getForma();
        if(forma.equals("folder"))
        {
            pathCarpetaAmpliada(pathPer, tamGrosor, anchoCelda, altoCelda);
        }//if
        else if(forma.equals("circle"))
        {
            // Both halvings are integer divisions: a 120x80 cell with tamGrosor 6 gives r 43,
            // centred at (63, 43).
            float r = Math.min(altoCelda, anchoCelda) / 2 + tamGrosor/2;
            pathPer.addCircle((anchoCelda + tamGrosor) / 2f, (altoCelda + tamGrosor) / 2f, r, Path.Direction.CW);
        }//else if
        else
        {
            float redondez = 0.0f;
            if(forma.equals("roundrect"))
            {
                redondez = est.getRadioBorde();
                // The corner is half the scaled radius plus the thickness, e.g. radius 0.2,
                // shorter side 80 and tamGrosor 6 give (16 + 6) * 0.5 = 11.
                redondez = (redondez *Math.min(anchoCelda, altoCelda) + tamGrosor)*0.5f;
            }//if
            pathPer.addRoundRect(new RectF(0,0,anchoCelda+tamGrosor,altoCelda+tamGrosor), redondez, redondez, Path.Direction.CW);

        }//else: rectangulo (roundRect si redondez!=0)
        return pathPer;

    }//getShapeGrosor

    // Figura de carpeta (con pestaña) dentro del borde
    private void pathCarpeta(Path pat, float gr, int an, int al)
    {
        final float sep = 0.1f;
        final float m = -gr;
        final float ini = -m/2;

        final float anchoCarpeta = an + m;
        final float altoCarpeta = al + m;

        final float h = m/2;
        final float ph = altoCarpeta * sep;

        final float posCentroPestana = an / 2 + m;
        final float tamDesPest = ph*0.75f + h;
        final float fR = 1.0f;
        final float r = (tamDesPest < fR) ? fR : tamDesPest;    //radio minimo fR

        // Starts below the top-left corner, draws the left side, bottom and right side, then the
        // body top to the tab step; the two arcTo calls round the step and the top-left corner,
        // each first joining with a straight line.
        pat.moveTo(ini, r / 2 + ini);

        pat.lineTo(ini, altoCarpeta+ini);
        pat.lineTo(anchoCarpeta+ini, altoCarpeta+ini);
        pat.lineTo(anchoCarpeta+ini, ini+ph);   //lateral derecho
        // When the step is lower than the corner radius, an extra vertex is added on the body top
        // before the step.
        if(ph<r)    //Pestaña mas alta que el escalon
        {
            pat.lineTo(ini+posCentroPestana-h, ini+ph);
        }//if
        pat.lineTo(posCentroPestana+ini, ini+ph);
        pat.lineTo(posCentroPestana+ini, ini+r);

        RectF trozoR = new RectF();
        trozoR.set(posCentroPestana+ini-r, ini, posCentroPestana+ini, ini+r);
        pat.arcTo(trozoR, 0, -90);
        trozoR.set(ini, ini, ini+r, ini+r);
        pat.arcTo(trozoR, 270, -90);
    }//pathCarpeta

    // Figura de carpeta ampliada con el grosor indicado
    private void pathCarpetaAmpliada(Path pat, float grosor, int an, int al)
    {
        final float anchoCarpeta = an + grosor;
        final float altoCarpeta = al + grosor;

        float h = grosor / 2.0f;            //a mitad de stroke
        float ph = al * 0.1f;
        float posCentroPestana = an / 2 + grosor;
        final float fR = 1.0f;

        float tamDesPest = ph*0.75f + h;
        float r = tamDesPest;
        if(tamDesPest < fR)    //Pestaña muy pequeña, menor que fR
            r = fR ;

        pat.moveTo(0.0f, r / 2 + 0.0f + h);
        pat.lineTo(0.0f, altoCarpeta+0.0f);
        pat.lineTo(anchoCarpeta+0.0f, altoCarpeta+0.0f);
        pat.lineTo(anchoCarpeta+0.0f, 0.0f+ph);   //lateral derecho
        if(ph<r)    //Pestaña mas alta que el escalon
        {
            pat.lineTo(posCentroPestana+0.0f-h, 0.0f+ph);
        }//if
        pat.lineTo(posCentroPestana+0.0f, 0.0f+ph);
        // The vertical edge of the step is drawn only when the radius is below the step height;
        // otherwise the arc starts from the body top.
        if(r<ph)
        {
            pat.lineTo(posCentroPestana+0.0f, r+0.0f);
        }//if
        RectF trozoR = new RectF();
        trozoR.set(posCentroPestana+0.0f - r - grosor, 0.0f,
                       posCentroPestana+0.0f, grosor - 1.0f + r);  //  1.0f para minimizar riesgos de clip

        pat.arcTo(trozoR, 0.0f, -90.0f);
        trozoR.set(0.0f, 0.0f, r + grosor, r + grosor);
        pat.arcTo(trozoR, 270.0f, -90.0f);

    }//pathCarpetaAmpliada

    // *********** DESVANECIDA **********************

    // EXP: desvanece esta vista
    public void desvanece(boolean totalDesv)
    {
        // Full fading makes the view fully transparent and partial fading gives alpha 0.5; either
        // state stops activation and blocks apaga and enciende.
        if(totalDesv)
        {
            setAlpha(0);
            desvanecida = Desvanecida.TOTAL;
        }//if
        else
        {
            setAlpha(0.5f);
            desvanecida = Desvanecida.PARCIAL;
        }//else
    }//desvanece

    // EXP: apagada
    public void apaga()
    {
        // El estado de apagada y su transparencia solo cambian si la celda no está desvanecida
        if(desvanecida == CeldaView.Desvanecida.NO) {
            // Fading takes precedence: a faded cell keeps its alpha, and apagada only stops
            // activation through esActivable.
            apagada = true;
            setAlpha(0.5f);
        }
    }//apaga

    // EXP: encendida
    public void enciende()
    {
        // El estado de apagada y su transparencia solo cambian si la celda no está desvanecida
        if(desvanecida == CeldaView.Desvanecida.NO) {
            apagada = false;
            setAlpha(1);
        }
    }//enciende

    // Devuelve el estado de desvanecida
    public Desvanecida getDesvanecida()
    {
        return desvanecida;
    }

    @Override
    public void activate()
    {
        // The press time is recorded before anything else, even when the press only deletes a
        // note.
        Principal.setTiempoUltimaPulsacion(SystemClock.elapsedRealtime());

        // En modo borrar notas, pulsar una nota la elimina
        if(Principal.getModoBorrarNotas())
        {
            CntTxt contenido = getCelda().getContTexto();

            // In note-delete mode a note with an index of 0 or more is removed instead of
            // activated, a note with -1 does nothing, and any other content activates normally.
            if(contenido instanceof CntTxtNota) {
                int idxNota = ((CntTxtNota)contenido).getIndiceNota();

                if (idxNota > -1){
                    Principal.removeNotaUsuario(idxNota);
                } //if
            }//if
            else
                Principal.activaCelda(this);
        }//if
        else
            Principal.activaCelda(this);
    }//activate

    /**
     * NO is the default, PARCIAL is half transparent and TOTAL is invisible, as set by desvanece.
     */
    public enum Desvanecida
    {
        NO,
        PARCIAL,
        TOTAL
    }//Desvanecida
}//CeldaView

/*
 * Keeps the message bar: a horizontal strip of spoken commands held in listaComandos, index for
 * index with the child views of lista. dibujaBarra rebuilds the strip for a page: it sizes the
 * layouts, scales command images on a background thread, recreates each view with its old letter
 * type and scrolls to the end, or hides and empties the bar when the bar height is zero or the
 * mode is DIRECTA. While ultimoEsLetra holds, typed letters merge into the last element and drive
 * text prediction on pagActual. leeTodo turns the content into text and sound entries, and
 * getImagenBarra draws it into a bitmap.
 */
package es.velrabex.verbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class Barra extends VerboActivableView
 {
	
	/**
	 * True while the last element is an open letter element that new letters extend; adding an
	 * icon, deleting that element or clearing the bar resets it.
	 */
	private boolean ultimoEsLetra=false;
	/**
	 * Kept in step with lista's children, so the command at i is shown by lista.getChildAt(i);
	 * several methods cast the child at the same index.
	 */
	ArrayList<ComandoDecir> listaComandos;
	private int altoBarra;
	private EstiloPagina estiloPagina;
	/**
	 * Prediction cells of the current page, set in cargaLayoutBarra; zero turns
	 * actualizaPrediccion into a no-op.
	 */
	private int numCeldasTextoPred=0;
	/**
	 * -1 when no "+word" cell is offered, otherwise the page cell index returned by
	 * getCeldaTxtPredByInd.
	 */
	private int indCeldaAnPred=-1;
	private Pagina pagActual;
	LinearLayout lista;
	/**
	 * Shared by every element view; its height and margins are only set in cargaLayoutBarra, so
	 * earlier additions keep the MATCH_PARENT/WRAP_CONTENT defaults.
	 */
	private LinearLayout.LayoutParams elLp;
	VerboActivableViewTouchListener cVL = new VerboActivableViewTouchListener();
	Context contexto;

	/**
	 * Scales a page's command images off the UI thread, then reports the bar as finished through
	 * Principal.setTerminadaBarra(true).
	 */
	public class MiCallable implements Callable<Void>{ 
		
	      private Pagina pagina;

	      public MiCallable(Pagina pag) {
	         this.pagina=pag;
	    	   
	      }

	      @Override
	      public Void call() {  
	        	 escalaImagenesComando(pagina);
	        	 Principal.setTerminadaBarra(true);
	        	      	 
	         return null;
	      }
	}

	public Barra(Context context) {
		super(context);
		contexto=context;
		listaComandos = new ArrayList<ComandoDecir>();
		// Infla el Layout de la barra
		inflate(context, R.layout.layout_barra, this);
		// Configura el contenedor para que alinee sus elementos contenidos a la derecha
		HorizontalScrollView cont = findViewById(R.id.contenedor);
		cont.setForegroundGravity(View.FOCUS_RIGHT);
		// Cachea el contenedor de los elementos de la barra
		lista = findViewById(R.id.lista);
		elLp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Needs estiloPagina and altoBarra set first, as dibujaBarra does. Element height is the bar
	 * height minus the vertical margin on both sides: a bar of 120 with margin 10 gives 100. The
	 * side margin is the bar font size times a float resource, so 20 times 0.5 gives 10 px.
	 */
	public void cargaLayoutBarra(Pagina pagina)
	{
		if (getVisibility()==GONE)
		{
			this.setVisibility(VISIBLE); 
		}
		LinearLayout lis=this.findViewById(R.id.lista);
		FrameLayout.LayoutParams layPar=(FrameLayout.LayoutParams) lis.getLayoutParams();
		layPar.height=altoBarra;
		int margenVertElem=(int)(getResources().getDimension(R.dimen.margen_interior_barra_vertical));
		int alto=altoBarra-2*margenVertElem;
		elLp.height=alto;
		TypedValue mivalor = new TypedValue();
		// Reads the resource as a plain float rather than a scaled dimension.
		getResources().getValue(R.dimen.escala_margen_elemento_barra,mivalor,true);
		float escalaMargen=mivalor.getFloat();
		int margenLatElem=(int) (estiloPagina.getTamFuenteBar()*escalaMargen);
		elLp.setMargins(margenLatElem, margenVertElem,margenLatElem, margenVertElem);
		numCeldasTextoPred=pagina.getNumCeldasTxtPredict();
		pagActual=pagina;
	}

	public void dibujaBarra(Pagina pagina)
	{   
		
		estiloPagina=pagina.getEstilo();
		altoBarra=estiloPagina.getTamBarra();
		if (altoBarra != 0 && Principal.misPreferencias
				.getModoCom() != Preferencias.ModoCom.DIRECTA) {
			// Prepara los costosos Layouts de la barra
			cargaLayoutBarra(pagina);
			// Escala las imagenes de los comandos en segundo plano
			MiCallable escalado = new MiCallable(pagina);
			// The single-thread pool runs the task once and shutdown lets that thread end
			// afterwards; the result is never awaited, so scaling can still be running while the
			// views below are rebuilt.
			FutureTask<Void> ft=new FutureTask<Void>(escalado);
			ExecutorService ex=Executors.newFixedThreadPool(1);
			ex.execute(ft);
			ex.shutdown();

			getAltoElemento();
			getAltoTexto();
			int nC = listaComandos.size();
			// Guarda la informacion de antiguos Layouts.
			boolean[] tipoElemento = new boolean[nC];
			ElementoBarraView elemB;
			for (int i = 0; i < nC; i++) {
				
				elemB = (ElementoBarraView) lista.getChildAt(i);
				tipoElemento[i] = elemB.esLetras();
			}
			// Borra los elementos antiguos
			try {
				lista.removeAllViews();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			// Vuelve a crear cada elemento de listaComandos con el tipo
			// que tenia en los Layouts antiguos
			ElementoBarraView actBarra;
			ComandoDecir elem;
			for (int i = 0; i < nC; i++) {
				elem=listaComandos.get(i);
				actBarra=new ElementoBarraView (contexto, elem, tipoElemento[i], estiloPagina);
				lista.addView(actBarra,elLp);
			}
			mueveBarra();
			
		} else { // hay que borrar todo lo de la pagina
			// Nothing is scaled in this branch, so the bar reports itself finished directly.
			setVisibility(GONE);
			try{
				listaComandos.removeAll(listaComandos);
				lista.removeAllViews();
			}
			catch (Exception e)
			{
				e.printStackTrace(); 
			}
			ultimoEsLetra = false;
			Principal.setTerminadaBarra(true);
		}
		// Re-runs prediction for an open letter element against the new page's prediction cells;
		// the hiding branch clears ultimoEsLetra, so this is skipped there.
		if (ultimoEsLetra && listaComandos.size() > 0) {
			// actualiza la prediccion de texto para los últimos iconos de
			// texto
			actualizaPrediccion(listaComandos.get(listaComandos.size()-1).getMensaje());
		}
		
		// Touching the bar to read it is wired only when the access mode is not BAR and the bar is
		// not GONE.
		if (Principal.misPreferencias.getModoAcceso()!=Preferencias.ModoAcc.BAR && getVisibility()!=GONE)
		{
			setTouchListenerLeer();
		} else
		{
			quitTouchListenerLeer();
		}
	}
	
	
	/**
	 * The view is built first and the command is kept only if the view reports esLleno; otherwise
	 * neither list changes, which keeps both in step.
	 */
	public void addElemento(ComandoDecir comandoD,boolean esLetras) {
		ElementoBarraView actBarra=new ElementoBarraView(contexto, comandoD, esLetras, estiloPagina);
		if (actBarra.esLleno())
		{
			listaComandos.add(comandoD);
			lista.addView(actBarra, elLp);	
		}
	}

	/**
	 * A zero-delay post runs the scroll after the pending layout pass, so fullScroll sees the new
	 * children's widths.
	 */
	private void mueveBarra() {
		// Tras añadir un comando a la barra, esta intentara hacer un
		// scroll hasta al final para que se vean los elementos
		// recien añadidos (pues es mas importante visualizarlos que
		// los anteriores).
		postDelayed(new Runnable() {
			HorizontalScrollView cont = findViewById(R.id.contenedor);

			@Override
			public void run() {
				cont.fullScroll(View.FOCUS_RIGHT);
			}
		}, 0L);
	}
	
	/**
	 * Returns the open letter element that this icon closes (null if there is none or in DIRECTA
	 * mode) so the caller can deal with the finished word; the icon itself always goes in as a
	 * non-letter element.
	 */
	public ComandoDecir nuevoElementoCompleto(ComandoDecir comandoD) {
		// Para cuando se selecciona un Comando en la cuadrícula de iconos o
		// texto predictivo, añadiéndolo a la barra
		ComandoDecir nota = null;
		
		if (Principal.misPreferencias.getModoCom() != Preferencias.ModoCom.DIRECTA) {
			if (ultimoEsLetra) {
				// Devuelve el ultimo elemento de letras, si lo hay
				int pos = listaComandos.size() - 1;
				if (pos >= 0) {
					nota = listaComandos.get(pos);
				}
			}
			addElemento(comandoD,false);
			ultimoEsLetra = false;
			reseteaPrediccion();
			mueveBarra();
		}
		return nota;
	}

	/**
	 * Returns two strings: [0] holds the finished word plus the closing text when a non-letter
	 * input ends a word that ends in a letter, and [1] holds the typed text when it ends in a
	 * letter. Trace: open element "hol", input "a" gives [1]="a" and a prediction for "hola"; a
	 * following " " gives [0]="hola " and closes the element.
	 */
	public String[] nuevoElementoLetras(ComandoLetras letra) {
		String[] resultado = { "", "" };
		if (Principal.misPreferencias.getModoCom() != Preferencias.ModoCom.DIRECTA) {
			String texto = letra.getLetras();
			boolean terminaEnLetra = false;
			int len = texto.length();
			// The text ends in a letter when esAlfaNum holds for its last char; an empty
			// text never does.
			if (len > 0 && Utilidades.esAlfaNum(texto.charAt(len - 1))) {
				terminaEnLetra = true;
			}
			if (ultimoEsLetra) {
				int pos = listaComandos.size() - 1;
				if (pos >= 0) {
					ComandoDecir comando = listaComandos.get(pos);
					if (!terminaEnLetra) {
						String mens = comando.getMensaje();
						len = mens.length();
						if (len > 0 && Utilidades.esAlfaNum(mens.charAt(len - 1))) {		
							resultado[0] = comando.getMensaje() + texto;
							ultimoEsLetra = false;
						}
						reseteaPrediccion();
					} else {
						resultado[1] = texto;
						actualizaPrediccion(comando.getMensaje() + texto);
					}
					// Runs after the prediction checks above, which build on the message as it was
					// before these letters were added.
					comando.anadeLetras(texto);
					ElementoBarraView actBarra = (ElementoBarraView)lista.getChildAt(pos);
					actBarra.setTexto(comando.getMensaje());
				}
			} else {
				// With no open element a new one is created; it is marked as letters only when the
				// text ends in a letter, so later letters merge into it.
				if (!terminaEnLetra) {
					ComandoDecir comando = new ComandoDecir (contexto,texto,false,letra.getImagen(),false,"",false);
					addElemento(comando,false);
					ultimoEsLetra = false;
					reseteaPrediccion();
				} else {
					ComandoDecir comando = new ComandoDecir (contexto,texto,false,letra.getImagen(),false,"",false);
					addElemento(comando,true);
					ultimoEsLetra = true;
					resultado[1] = texto;
					actualizaPrediccion(texto);
				}
			}
			mueveBarra();
		}
		return resultado;
	}
	
	/**
	 * Called from the background task. Every ComandoDecir in every cell of the page and every
	 * command in the user notes is scaled to the element height and text height.
	 */
	public void escalaImagenesComando(Pagina pag) {
		// Para escalar las imagenes que se le pasan al Comando

		int altoElemento = getAltoElemento();
		int tamAlto = getAltoTexto();

		// recorre todas las celdas de la pagina y escala la imagen
		int cCel=pag.getNumCeldas();
		for (int cel = 0; cel < cCel; cel++) {
			Celda celda=pag.getCelda(cel);
			int cCom=celda.getNumComandos();
			for (int com=0;com<cCom;com++) {
				Comando comando=celda.getComando(com);
				if (comando instanceof ComandoDecir) {
					((ComandoDecir)comando).escalaImagen(altoElemento,tamAlto);
				}								
			}
		}
				
		for (Nota nota : Principal.getNotasUsuario()) {
			for (ComandoDecir com : nota.getContenido()) {
				com.escalaImagen(altoElemento,tamAlto);
			}
		}   	
		
	}

	/**
	 * On a letter element one letter is taken off; quitaLetra returning true means it is now
	 * empty, and the whole element goes. On an icon the whole element goes and the prediction
	 * cells are left as they are.
	 */
	public void borraUltimoElem() 
	{
		int pos = listaComandos.size() - 1;
		if (pos >= 0) {
			ElementoBarraView actBarra = (ElementoBarraView) lista.getChildAt(pos);
			if (actBarra.esLetras()) {
				ComandoDecir comando = listaComandos.get(pos);
				boolean vacio = comando.quitaLetra();
				if (!vacio) {
					actBarra.setTexto(comando.getMensaje());
					ultimoEsLetra = true;
					actualizaPrediccion(comando.getMensaje());
				} else {
					listaComandos.remove(pos);
					lista.removeViewAt(pos);
					ultimoEsLetra = false;
					reseteaPrediccion();
				}
			} else {
				listaComandos.remove(pos);
				lista.removeViewAt(pos);
				ultimoEsLetra = false;
			}
		}
	}
	
	/**
	 * Acts only when the last element is an open letter element; icons are left in place.
	 */
	public void borraUltimoItem() {
		// Para el boton "Borrar", lo borra completamente (texto completo, o
		// iconos)
		int pos = listaComandos.size() - 1;
		if (pos >= 0) {
			if (ultimoEsLetra) {
				listaComandos.remove(pos);
				lista.removeViewAt(pos);
				ultimoEsLetra = false;
				reseteaPrediccion();
			}
		}
	}

	public void borraTodo() {
		try {
			listaComandos.removeAll(listaComandos);
			lista.removeAllViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ultimoEsLetra = false;
		reseteaPrediccion();
	}

	/**
	 * Fills two parallel lists: true marks text to speak and false marks a sound name. Consecutive
	 * messages are joined with single spaces and flushed before each sound. Example: hola, yo,
	 * sound s, casa gives (true,"hola yo"), (false,s), (true,"casa"), then the closing
	 * (false,"d").
	 */
	public void leeTodo(ArrayList<Boolean> tipo,ArrayList<String> texto) {
		int nAct = listaComandos.size();
		ComandoDecir elemento;
		String buffer = "";
		String sonido;
		Boolean  esF = new Boolean(false);
		for (int nA = 0; nA < nAct; nA++) {
			elemento = listaComandos.get(nA);
			if (elemento.usaSonido()) {
				// Para que lea lo anterior
				if (!buffer.equals("")) {
					tipo.add(true);
					texto.add(buffer);
				}
				buffer = "";
				// Lee y reproduce el sonido
				tipo.add(esF);
				sonido = elemento.getSonido();
				texto.add(sonido);

			} else {
				// transforma la imagen en texto
				String mensaje=elemento.getMensaje();
				if (!buffer.equals(""))
					buffer += " ";
				buffer += mensaje;
			}
		}
		if (!buffer.equals("")) {
			tipo.add(true);
			texto.add(buffer);
		}
		// final del procedimiento
		tipo.add(esF);
		texto.add("d");
		return;
	}


	public ArrayList<ComandoDecir> getContenido() {
		return listaComandos;
	}

	/**
	 * Same formula as the element height in cargaLayoutBarra.
	 */
	public int getAltoElemento() {
		int margenVertElem=(int)(getResources().getDimension(R.dimen.margen_interior_barra_vertical));
		return altoBarra-2*margenVertElem;
	}

	/**
	 * Gives 0 in DIRECTA and PICT modes. Otherwise it measures the sample "Ojo" in the bar font,
	 * at twice the font size in TEXT mode and at the plain size in the other modes.
	 */
	public int getAltoTexto() {
		int tamAltoTex=0;
		float alturaFuente;
		Preferencias.ModoCom modo = Principal.misPreferencias.getModoCom();
		switch (modo) {
		case DIRECTA:
		case PICT:
			return tamAltoTex;
		case TEXT: {
			TextViewFuente texTemp = new TextViewFuente(contexto);
			texTemp.setFuente(estiloPagina.getFamiliaFuenteBar(), estiloPagina.getEstiloFuenteBar());
			int multEscTexto = 2;
			texTemp.setTextSize(TypedValue.COMPLEX_UNIT_PX , estiloPagina.getTamFuenteBar() * multEscTexto);
			texTemp.setText("Ojo");
			alturaFuente = texTemp.getAlturaFuente(contexto,altoBarra);
			tamAltoTex = (int) (alturaFuente);
			break;
		}
		default: {
			TextViewFuente texTemp = new TextViewFuente(contexto);
			texTemp.setFuente(estiloPagina.getFamiliaFuenteBar(), estiloPagina.getEstiloFuenteBar());
			texTemp.setTextSize(TypedValue.COMPLEX_UNIT_PX , estiloPagina.getTamFuenteBar());
			texTemp.setText("Ojo");
			alturaFuente = texTemp.getAlturaFuente(contexto, altoBarra);
			tamAltoTex = (int) (alturaFuente);
		}
		}
		return tamAltoTex;
	}

	public boolean hayBarra() {
		return getVisibility() == VISIBLE;
	}
	
	/**
	 * Asks the dictionary for up to numCeldasTextoPred words. If the option is on, there is more
	 * than one cell and the lowercased text is not already a suggestion, one slot shows "+txt" to
	 * add the word. With 3 cells and 3 results the third is dropped and "+txt" takes cell 2; with
	 * 1 result it takes cell 1.
	 */
	private void actualizaPrediccion(String txt) {
		// Lanza el algoritmo de predicción y calcula que palabras tiene que
		// dejar al lado de la barra
		ArrayList<String> palabras;
		Boolean yaEs = new Boolean(false);
		indCeldaAnPred=-1;
		if (numCeldasTextoPred > 0) {
			palabras = Principal.getDiccionario().busca(txt, numCeldasTextoPred);
			String txtMin = txt.toLowerCase(Principal.getDiccionario()
					.getLocale());
			for (String pal : palabras) {
				if (txtMin.equals(pal)) {
					yaEs = true;
					break;
				}
			}
			int numRes=palabras.size();
			if (Principal.misPreferencias.getAddPalabCeldPred() && numCeldasTextoPred>1 && !yaEs) {
				if (numRes==numCeldasTextoPred) {
					int ultimaCelda=numRes-1;
					palabras.remove(ultimaCelda);
					indCeldaAnPred=pagActual.getCeldaTxtPredByInd(ultimaCelda);
				} else
				{
					indCeldaAnPred = pagActual.getCeldaTxtPredByInd(numRes);
				}
				palabras.add("+" + txt);
			} else
				indCeldaAnPred = -1;
			pagActual.setPrediccionTexto(palabras);
		}
	}
	
	/**
	 * Works only when the last view is a letter element, checked on the view itself and not on
	 * ultimoEsLetra.
	 */
	public void masPrediccionTexto() {
		// Lanza el algoritmo de predicción y calcula que palabras tiene que
		// dejar al lado de la barra
		String txt=null;
		int end=listaComandos.size()-1;
		if (end>=0)
		{
		ElementoBarraView elem=(ElementoBarraView) lista.getChildAt(end);
		if (elem.esLetras())
			txt=listaComandos.get(end).getMensaje();
		}
		if (txt!=null) {
			pagActual.masPrediccionTexto(txt);
		}
	}

	
	
	/**
	 * An empty list clears the prediction cells; pagActual stays null until cargaLayoutBarra has
	 * run.
	 */
	private void reseteaPrediccion() {
		// Actualiza las celdas de la cuadrícula que gestionan el estilo de la
		// página pero especiales por ser para la predicción de texto.

		ArrayList<String> palabras = new ArrayList<String>();
		if (pagActual!=null)
			pagActual.setPrediccionTexto(palabras);
	}

	public int getIndCeldaAnadePred() {
		return indCeldaAnPred;
	}

	/**
	 * Returns null for an empty bar. Otherwise it builds an off-screen white layout in rows of up
	 * to five element views, then measures it, lays it out and draws it into an ARGB_8888 bitmap.
	 */
	public Bitmap getImagenBarra() {
		if (listaComandos.isEmpty()) return null;
		
		LinearLayout mBarVertical = new LinearLayout(contexto);
		mBarVertical.setBackgroundColor(Color.WHITE);
		mBarVertical.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout mBarHorizontal = new LinearLayout(contexto);
		mBarHorizontal.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		mBarHorizontal.setOrientation(LinearLayout.HORIZONTAL);
		mBarVertical.addView(mBarHorizontal);
		
		LinearLayout.LayoutParams elLp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		int nActCol=0;
		int nC = listaComandos.size();
		ComandoDecir comando;
		for (int i = 0; i < nC; i++) {		
			comando=listaComandos.get(i);
			ElementoBarraView elem=new ElementoBarraView(contexto,comando,false, estiloPagina,false);			
			mBarHorizontal.addView(elem,elLp);
			nActCol++;
			// A new row starts after every fifth element, so a count that is a multiple of five
			// leaves an empty last row.
			if (nActCol>=5)  // Comprobar si hay 5 elementos
			{
				mBarHorizontal=new LinearLayout(contexto);
				mBarHorizontal.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				mBarHorizontal.setOrientation(LinearLayout.HORIZONTAL);
				mBarVertical.addView(mBarHorizontal);
				nActCol=0;
			}
		}
		mBarVertical.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		Bitmap mBitmap = Bitmap.createBitmap(mBarVertical.getMeasuredWidth(), mBarVertical.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        mBarVertical.layout(0, 0, mBarVertical.getMeasuredWidth(), mBarVertical.getMeasuredHeight());
        mBarVertical.draw(canvas);
        return mBitmap;
	}

	public int getAltoBarra() {
		return altoBarra;
	}

	@Override
	public Path getShapeGrosor(int grosor) {
		HorizontalScrollView contenedor = findViewById(R.id.contenedor);
		int altoCont = contenedor.getHeight();
		int anchoCont = contenedor.getWidth();
		Path shape = new Path();
		shape.addRoundRect(new RectF(0, 0, anchoCont + grosor, altoCont + grosor),
				0, 0, Path.Direction.CW);
		return shape;
	}

	/**
	 * Lights the list in the save-note colour and, 500 ms later, sets a fully transparent
	 * background.
	 */
	public void ilumina() {
		int colorIlum =getResources().getColor(R.color.ilumina_guarda_nota);
		lista.setBackgroundColor(colorIlum);
		lista.invalidate();
		 
		  new Handler().postDelayed(new Runnable() { 
		   @Override 
		   public void run() {
		    lista.setBackgroundColor(0x00FFFFFF);
		   } 
		  }, 500);
	}

	/**
	 * Returning false leaves the touch to the scroll view, so it still scrolls after cVL has seen
	 * the event.
	 */
	public void setTouchListenerLeer() {
        HorizontalScrollView contenedor = findViewById(R.id.contenedor);
        contenedor.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {                
            	cVL.onTouch(Barra.this,event);
                return false;
            }
        });
    }
    public void quitTouchListenerLeer() {
        HorizontalScrollView contenedor = findViewById(R.id.contenedor);
        contenedor.setOnTouchListener(null);
    }

	/**
	 * Stores the press time before reading the whole bar aloud.
	 */
	@Override
	public void activate() {
		Principal.setTiempoUltimaPulsacion(SystemClock.elapsedRealtime());
		Principal.leeTodo();
	}

	/**
	 * Only a bar that is not GONE can be activated, and then only if the leeBarra preference is
	 * on.
	 */
	@Override
	public boolean esActivable() {
		if (getVisibility()!=GONE)
			return Principal.misPreferencias.getLeeBarra();
		return false;
	}
}

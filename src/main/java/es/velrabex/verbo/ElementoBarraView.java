package es.velrabex.verbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import es.velrabex.verbo.Preferencias.ModoCom;

/** 
 * Comando en el área de frase. Con este View es suficiente para añadir objetos
 * Comando al área de frase
 */
public class ElementoBarraView extends LinearLayout {

	/** TextView que contiene el texto del Comando */
	TextViewFuente textoView;
	/** Flag que indica si el Comando es Letras o no */
	boolean letras;
	/** Flag que indica si el Comando es válido o no */
	boolean lleno= true;

	/**
	 * Constructor del Comando en la barra que pide el contexto, la información
	 * a mostrar del comando y el modo en el que se muestra
	 * 
	 * @param contexto Contexto
	 * @param com Comando
	 * @param letras Cierto si el Comando es de Letras
	 * @param esp EstiloPagina del perfil
	 */
	public ElementoBarraView(final Context contexto, ComandoDecir com, boolean letras, EstiloPagina esp){
		// By default the scaled image is used.
		this(contexto, com, letras, esp, true);
	}

	/**
	* Constructor del Comando en la barra que pide el contexto, la información
	* a mostrar del comando y el modo en el que se muestra
	* 
	* @param contexto Contexto
	* @param comando Comando
	* @param letras Cierto si el Comando es de Letras
	* @param esp EstiloPagina del perfil
	* @param enbar Cierto si se usa la imagen escalada
	*/
	public ElementoBarraView(final Context contexto, ComandoDecir comando, boolean letras, 
	   EstiloPagina esp, boolean enbar){
	   super(contexto);
	   Bitmap icono;
	   String leyenda;
	   ImageView imagenView;
	   
	   // Tamaño de la imagen: si enbar está a cierto se usa la imagen
	   // escalada y, en caso contrario, la imagen original
	   // The gap element has no command, and so neither image nor text.
	   if (comando == null) icono= null;
	   else if (enbar) icono= comando.getImagenEscalada();
	   else icono= comando.getImagen();
	   leyenda= comando != null ? comando.getMensaje() : null;
	   inflate(contexto, R.layout.elemento_barra, this);
	   imagenView= findViewById(R.id.imagen);
	   textoView= findViewById(R.id.texto);
	   this.letras= letras;
	   
	   // Se comprueba si el comando tiene imagen o texto
	   if ((icono  != null) || (leyenda != null && !leyenda.equals(""))){
		   String nombFuente;
		   String estiloFuente;
		   int tamFuente;
		   int colorFuente;
		   Preferencias.ModoCom modoCom= Principal.misPreferencias.getModoCom();
		   
		   nombFuente= esp.getFamiliaFuenteBar();
		   estiloFuente= esp.getEstiloFuenteBar();
		   tamFuente= esp.getTamFuenteBar();
		   colorFuente= esp.getColorTextoBar();
	      
	      
	      // Muestra el icono en el área de frase, si lo tiene y está
		   // activado el modo imagen
	      if (icono != null && (modoCom == ModoCom.PICT ||
	      		              modoCom == ModoCom.PICT_TEXT ||
	      		              leyenda == null ||
	      		              leyenda.equals(""))){
	      	// The image view height is set to the bitmap's own pixel height.
	      	imagenView.getLayoutParams().height= icono.getHeight();
	      	imagenView.setImageBitmap(icono);
	      	imagenView.setVisibility(VISIBLE);
	      }
	      // Muestra el texto en el área de frase, si lo tiene y si está activado
	      // el modo texto o si no tiene imagen
	      if (leyenda != null && !leyenda.equals("")){	      	
	      	// The size is doubled when the text appears without an icon, for example 12 becomes
	      	// 24. In PICT_TEXT mode with an icon it keeps the style size.
	      	if (icono == null || modoCom == ModoCom.TEXT) tamFuente =  tamFuente* 2;
	      	// In PICT mode with an icon, the text is never set.
	      	if (modoCom == ModoCom.TEXT || 
	      		modoCom == ModoCom.PICT_TEXT ||
	      		icono == null){
	      		textoView.setText(leyenda);
	      		textoView.setFuente(nombFuente, estiloFuente);
	      		textoView.setTextColor(colorFuente);
	      		textoView.setTextSize(tamFuente);	      		
	      		textoView.setVisibility(VISIBLE);
	      	}
	      }
	   }
	   else lleno= false;
	}

	/**
	 * Constructor del hueco del Comando en el área de frase
	 * 
	 * @param contexto Contexto
	 */
	public ElementoBarraView(Context contexto){
		this(contexto, null, false, null);
	}
	
	/**
	 * Sustituye el texto del Comando en el área de frase por el que se le pasa como
	 * argumento
	 * 
	 * @param letrasNuevas Nuevas letras a escribir en el comando del área de frase
	 */
	public void setTexto(String letrasNuevas){
		
		// The view is looked up again before writing to it.
		textoView= findViewById(R.id.texto);
		textoView.setText(letrasNuevas);
	}

	 /** Devuelve el texto del Comando de la barra
	  * 
	  * @return Texto del Comando
	  */
	 public String getTexto(){
		 return textoView.getText().toString();
	 }

	    
	 /** Indica si el Comando es de Letras
	  * 
	  * @return Cierto si el Comando es de Letras
	  */
	 public boolean esLetras(){
		  return letras;
	 }

	 /** Indica si el Comando es válido
	  * 
	  * @return Cierto si el Comando es válido
	  */
	 public boolean esLleno(){
		  return lleno;
	 }
}

package es.velrabex.verbo;

import es.velrabex.verbo.TextViewFuente.CasoTexto;

/** Clase que contiene el estilo de las casillas de comandos */
public class EstiloCelda {

	/** Nombre del estilo */
	private String nombre;
	/** Tipo de comando */
	String tipoComandoEst;
	/** Flag que indica si está en modo bloqueado */
	boolean bloqueadoEst;
	/** Color de fondo */
	private int colorFondo;
	/** Forma del borde */
	private String forma;
	/** Color del borde */
	private int colorBorde;
	/** Tamaño del borde */
	private int tamBorde;
	/** Redondez del borde */
	private float redondez;
	/** Familia de tipo de letra */
	String familiaFuenteEst;
	/** Forma del tipo de letra */
	String estiloFuenteEst;
	/** Tamaño del texto */
	int tamFuenteEst;
	/** Color del texto */
	private int colorTexto;
	/** Posición del texto respecto a la imagen */
	private String posTexto;
	/** Caso del texto */
	private CasoTexto casoTexto;
	/** Color de fondo del texto */
	private int colorFondoTexto;
	/** Padding del fondo de texto */
	private int padFondoTexto;
	/** Ajuste de la imagen (formato Android) */
	private String ajusteImagen;
	/** Margen de separación entre la imagen y el borde */
	private int margenImagen;
	/** Margen de separación entre el texto y el borde */
	private int margenTexto;
	/** Flag que indica si el estilo está personalizado */
	boolean personalizadoEst;
	
	/**
	 * Constructor de la clase
	 * 
	 * @param nombre Nombre del estilo
	 * @param tipoComando Tipo de comando
	 * @param bloqueado Cierto si el estilo es Bloqueado
	 * @param colorFondo Color de fondo deseado
	 * @param forma Forma dle borde
	 * @param colorBorde Color del borde deseado
	 * @param tamBorde Tamaño del borde
	 * @param redondez Redondez del borde
	 * @param nombreFte Nombre del tipo de letra
	 * @param estiloFte Estilo del tipo de letra
	 * @param tamFte Tamaño de la familia de tipo de letra
	 * @param colFte Color de la familia del tipo de letra
	 * @param posTexto Posición del texto en el comando
	 * @param casoTexto Caso del texto
	 * @param colorFondoTexto Color de fondo del texto
	 * @param padFondoTexto Padding del fondo de texto
	 * @param ajusteImagen Ajuste de la imagen (formato Android)
	 * @param margenImagen Margen de la imagen
	 * @param margenTexto Margen del texto
	 */
	public EstiloCelda(String nombre, String tipoComando, boolean bloqueado,
			            int colorFondo, String forma, int colorBorde, 
			            int tamBorde, float redondez, String nombreFte, 
			            String estiloFte, int tamFte, int colFte, String posTexto,
			            CasoTexto casoTexto, int colorFondoTexto, 
			            int padFondoTexto, String ajusteImagen, 
			            int margenImagen, int margenTexto){
		
		// Every argument is stored as given, with no null or range checks. personalizadoEst is not
		// a parameter, so it stays false until assigned elsewhere.
		this.nombre= nombre;
		// Fields ending in Est are package-visible, so other classes in this package can read and
		// write them without the accessors.
		tipoComandoEst= tipoComando;
		bloqueadoEst= bloqueado;
		this.colorFondo= colorFondo;
		this.forma= forma;
		this.colorBorde= colorBorde;
		this.tamBorde= tamBorde;
		this.redondez= redondez;
		// nombreFte is the font family and estiloFte is its style; they go into separate fields.
		familiaFuenteEst= nombreFte;
		estiloFuenteEst= estiloFte;
		tamFuenteEst= tamFte;
		// colFte becomes the text colour.
		colorTexto= colFte;
		this.posTexto= posTexto;
		this.casoTexto= casoTexto;
		this.colorFondoTexto= colorFondoTexto;
		this.padFondoTexto= padFondoTexto;
		this.ajusteImagen= ajusteImagen;
		this.margenImagen= margenImagen;
		this.margenTexto= margenTexto;
	}

	/**
	 * Devuelve el nombre del estilo
	 * 
	 * @return Nombre del estilo
	 */
	public String getNombre() {
		return nombre;
	}

	/**
	 * Establece el nombre del estilo al pasado
	 * 
	 * @param nombre Nuevo nombre del estilo
	 */
	public void setNombre(String nombre) {
		// The name is replaced as given, with no check that it is unique or non-null.
		this.nombre = nombre;
	}	
	
	/**
	 * Devuelve el tipo de comando
	 * 
	 * @return Tipo de comando
	 */
	public String getTipoComando() {
		return tipoComandoEst;
	}

	/**
	 * Establece el tipo de comando al pasado
	 * 
	 * @param tipoComando Tipo de comando
	 */
	public void setTipoComando(String tipoComando) {
		this.tipoComandoEst = tipoComando;
	}

	/**
	 * Devuelve cierto si el estilo es Bloqueado, y falso en otro caso
	 * 
	 * @return Cierto si el estilo es Bloqueado, y falso en otro caso
	 */
	public boolean getBloqueado() {
		return bloqueadoEst;
	}

	/**
	 * Establece si el estilo es Bloqueado
	 * 
	 * @param bloqueado Establecer el estilo como bloqueado
	 */
	public void setBloqueado(boolean bloqueado) {
		this.bloqueadoEst = bloqueado;
	}

	/**
	 * Devuelve el color de fondo
	 * 
	 * @return Color de fondo
	 */
	public int getColorFondo() {
		return colorFondo;
	}

	/**
	 * Establece el color de fondo al pasado
	 * 
	 * @param colorFondo Nuevo color de fondo
	 */
	public void setColorFondo(int colorFondo) {
		this.colorFondo = colorFondo;
	}
	
	/**
	 * Devuelve la forma del borde
	 * 
	 * @return Forma del borde
	 */
	public String getForma() {
		return forma;
	}

	/**
	 * Establece la forma al pasada
	 * 
	 * @param forma Nueva forma
	 */
	public void setForma(String forma) {
		this.forma = forma;
	}	

	/**
	 * Devuelve el color del borde
	 * 
	 * @return Color del borde
	 */
	public int getColorBorde() {
		return colorBorde;
	}

	/**
	 * Establece el color del borde al pasado
	 * 
	 * @param colorBorde Nuevo color del borde
	 */
	public void setColorBorde(int colorBorde) {
		this.colorBorde = colorBorde;
	}

	/**
	 * Devuelve el tamaño del borde
	 * 
	 * @return Tamaño del borde
	 */
	public int getTamBorde() {
		return tamBorde;
	}

	/**
	 * Establece el tamaño del borde
	 * 
	 * @param tamBorde Nuevo tamaño del borde
	 */
	public void setTamBorde(int tamBorde) {
		this.tamBorde = tamBorde;
	}

	/**
	 * Devuelve la redondez del borde
	 * 
	 * @return Redondez del borde
	 */
	public float getRadioBorde() {
		// This returns the value passed as redondez; "radio" and "redondez" name the same field.
		return redondez;
	}

	/**
	 * Establece el radio del borde
	 * 
	 * @param redondezBorde Nueva redondez del borde
	 */
	public void setRadioBorde(float redondezBorde) {
		// This writes the same field as the redondez constructor argument.
		this.redondez = redondezBorde;
	}

	/**
	 * Devuelve el nombre de la familia de tipo de letra
	 * 
	 * @return Nombre de la familia de tipo de letra
	 */
	public String getFamiliaFuente() {
		return familiaFuenteEst;
	}

	/**
	 * Establece la familia del tipo de letra
	 * 
	 * @param nombre Nueva familia de tipo de letra
	 */
	public void setFamiliaFuente(String nombre) {
		this.familiaFuenteEst = nombre;
	}	

	/**
	 * Devuelve el estilo del tipo de letra
	 * 
	 * @return Estilo de la familia de tipo de letra
	 */
	public String getEstiloFuente() {
		return estiloFuenteEst;
	}

	/**
	 * Establece el estilo de la fuente
	 * 
	 * @param estiloFte Nuevo estilo de la fuente
	 */
	public void setEstiloFuente(String estiloFte) {
		this.estiloFuenteEst = estiloFte;
	}
	
	/**
	 * Devuelve el tamaño del tipo de letra
	 * 
	 * @return Tamaño del texto
	 */
	public int getTamFuente() {
		return tamFuenteEst;
	}

	/**
	 * Establece el tamaño del tipo de letra
	 * 
	 * @param tamFte Tamaño del tipo de letra
	 */
	public void setTamFuente(int tamFte) {
		// The size is stored unscaled.
		this.tamFuenteEst = tamFte;
	}

	/**
	 * Devuelve el color de la familia de tipo de letra
	 * 
	 * @return Color de la familia
	 */
	public int getColorTexto() {
		return colorTexto;
	}

	/**
	 * Establece el color de la familia de tipo de letra
	 * 
	 * @param colorTexto Nuevo color de la familia de tipo de letra
	 */
	public void setColorTexto(int colorTexto) {
		this.colorTexto = colorTexto;
	}	

	/**
	 * Devuelve la posición del texto
	 * 
	 * @return Posición del texto
	 */
	public String getPosTexto() {
		return posTexto;
	}

	/**
	 * Establece la posición del texto al pasada
	 * 
	 * @param posTexto Nombre de la posición del texto
	 */
	public void setPosTexto(String posTexto) {
		this.posTexto = posTexto;
	}	
	
	/**
	 * Devuelve el caso del texto
	 * 
	 * @return Caso del texto
	 */
	public CasoTexto getCasoTexto() {
		return casoTexto;
	}

	/**
	 * Establece el caso del texto al pasado
	 * 
	 * @param casoTexto Nuevo caso del texto
	 */
	public void setCasoTexto(CasoTexto casoTexto) {
		// null is accepted and stored.
		this.casoTexto = casoTexto;
	}	

	/**
	 * Devuelve el color de fondo del texto
	 * 
	 * @return Color de fondo del texto
	 */
	public int getColorFondoTexto() {
		return colorFondoTexto;
	}

	/**
	 * Establece el color de fondo del texto al pasado
	 * 
	 * @param colorFondoTexto Nuevo color de fondo del texto
	 */
	public void setColorFondoTexto(int colorFondoTexto) {
		this.colorFondoTexto = colorFondoTexto;
	}	

	/**
	 * Devuelve el padding del fondo del texto
	 * 
	 * @return Padding del fondo del texto
	 */
	public int getPadFondoTexto() {
		return padFondoTexto;
	}

	/**
	 * Establece el padding del fondo del texto al pasado
	 * 
	 * @param padFondoTexto Nuevo padding del fondo del texto
	 */
	public void setPadFondoTexto(int padFondoTexto) {
		this.padFondoTexto = padFondoTexto;
	}		
	
	/**
	 * Devuelve el ajuste de la imagen
	 * 
	 * @return Ajuste de la imagen
	 */
	public String getAjusteImagen() {
		return ajusteImagen;
	}

	/**
	 * Establece el ajuste de la imagen al pasado
	 * 
	 * @param ajusteImagen Nuevo ajuste de la imagen
	 */
	public void setAjusteImagen(String ajusteImagen) {
		// The value is stored as text and is not parsed here.
		this.ajusteImagen = ajusteImagen;
	}	

	/**
	 * Devuelve la separación en pixeles entre la imagen y el borde
	 * 
	 * @return Margen de separación en pixeles entre la imagen y el borde
	 */
	public int getMargenImagen() {
		return margenImagen;
	}

	/**
	 * Establece el margen de la imagen al pasado
	 * 
	 * @param margenImagen Nuevo margen entre la imagen y el borde
	 */
	public void setMargenImagen(int margenImagen) {
		// Margins are not clamped, so negative values pass through.
		this.margenImagen = margenImagen;
	}	

	/**
	 * Devuelve la separación en pixeles entre el texto y el borde
	 * 
	 * @return Margen de separación en pixeles entre el texto y el borde
	 */
	public int getMargenTexto() {
		return margenTexto;
	}

	/**
	 * Establece el margen del texto al pasado
	 * 
	 * @param margenTexto Nuevo margen entre el texto y el borde
	 */
	public void setMargenTexto(int margenTexto) {
		// This is independent of margenImagen; nothing keeps the two in step.
		this.margenTexto = margenTexto;
	}	
}

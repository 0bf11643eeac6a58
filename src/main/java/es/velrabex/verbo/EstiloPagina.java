package es.velrabex.verbo;

/**
 * Clase que contiene el estilo de las pestañas
 */
public class EstiloPagina {
	
	/** Color de fondo */
	private int colorFondo;
	/** Tamaño del borde */
	private int tamBorde;
	/** Espacio entre las filas */
	private int espacioFilas;
	/** Espacio entre las columnas */
	private int espacioColumnas;
	/** Estirar la imagen en las casillas */
	private boolean estirarImg;
	/** Ajustar las columnas y las filas al tamaño de las imágenes */
	private boolean ajustarAImg;
	/** Mantener la relación de aspecto a la hora de estirar (al modificar el tamaño de las casillas) */
	private boolean mantRelAspecto;
	/** Tipo de relación de aspecto */
	private String relAspecto;
	/** Relación de aspecto personalizada */
	private float relAspectoPers;
	/** Familia de tipo de letra en el área de frase */
	private String familiaFuenteBar;
	/** Estilo de la familia en el área de frase */
	private String estiloFuenteBar;
	/** Tamaño del texto en el área de frase */
	private int tamFuenteBar;
	/** Color del texto en el área de frase */
	private int colorTextoBar;
	/** Tamaño de la barra */
	private int tamBarra;
	/** Flag que indica si las pestañas tienen sombra */
	private boolean sombra;
	/** Radio del degradado de la sombra */
	private float radioSombra;
	
	/**
	 * Constructor de la clase
	 * 
	 * @param colorFondo Color de fondo
	 * @param tamBorde Tamaño del borde
	 * @param espacioFilas Espacio entre las filas
	 * @param espacioColumnas Espacio entre las columnas
	 * @param estirarImg Indica si se han de estirar las imágenes al (re)dimensionar las casillas
	 * @param ajustarAImg Indica si se han de ajustar las columnas y filas al tamaño de las imágenes
	 * @param mantRelAspecto Indica si se ha de mantener la relación de aspecto de las imágenes al estirar
	 * @param relAspecto Indica el tipo de relación de aspecto que se debe mantener
	 * @param relAspectoPers Relación de aspecto personalizado
	 * @param familiaFuenteBar Nombre de la familia del tipo de letra que se muestra en el área de frase
	 * @param estiloFuenteBar Nombre del estilo de la familia del tipo de letra que se muestra en el área de frase
	 * @param tamFuenteBar Tamaño del tipo de letra que se muestra
	 * @param colorTextoBar Color del tipo de letra que se muestra
	 * @param tamBarra Tamaño de la barra
	 * @param sombra Flag que indica si las pestañas tienen sombra
	 * @param radioSombra Radio del degradado de la sombra
	 */
	public EstiloPagina(int colorFondo, int tamBorde, 
							  int espacioFilas, int espacioColumnas, boolean estirarImg, 
							  boolean ajustarAImg, boolean mantRelAspecto, 
		                     String relAspecto, float relAspectoPers,
		                     String familiaFuenteBar, String estiloFuenteBar, 
							  int tamFuenteBar, int colorTextoBar,
							  int tamBarra, boolean sombra, float radioSombra){
		
		// Callers must follow the parameter order exactly. Several ints and booleans sit side by
		// side, so swapped values still compile. Nothing is validated.
		this.colorFondo= colorFondo;
		this.tamBorde= tamBorde;
		this.espacioFilas= espacioFilas;
		this.espacioColumnas= espacioColumnas;
		this.familiaFuenteBar= familiaFuenteBar;
		this.estiloFuenteBar= estiloFuenteBar;
		this.tamFuenteBar= tamFuenteBar;
		this.colorTextoBar= colorTextoBar;
		this.tamBarra= tamBarra;
		this.estirarImg= estirarImg;
		this.ajustarAImg= ajustarAImg;
		this.mantRelAspecto= mantRelAspecto;
		this.relAspecto= relAspecto;
		this.relAspectoPers= relAspectoPers;
		this.sombra= sombra;
		this.radioSombra= radioSombra;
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
	 * Devuelve el tamaño del borde
	 * 
	 * @return Tamaño del borde
	 */
	public int getTamBorde() {
		return tamBorde;
	}

	/**
	 * Sustituye el tamaño del borde por el pasado
	 * 
	 * @param tamBorde Nuevo tamaño del borde
	 */
	public void setTamBorde(int tamBorde) {
		this.tamBorde = tamBorde;
	}

	/**
	 * Devuelve el espacio entre las filas
	 * 
	 * @return Tamaño del espacio entre las filas
	 */
	public int getEspacioFilas() {
		return espacioFilas;
	}

	/**
	 * Sustituye el espacio entre las filas por el indicado
	 * 
	 * @param espacioFilas Nuevo espacio entre las filas
	 */
	public void setEspacioFilas(int espacioFilas) {
		this.espacioFilas = espacioFilas;
	}

	/**
	 * Devuelve el espacio entre las columnas
	 * 
	 * @return Tamaño del espacio entre las columnas
	 */
	public int getEspacioColumnas() {
		return espacioColumnas;
	}

	/**
	 * Sustituye el espacio entre las columnas por el indicado
	 * 
	 * @param espacioColumnas Nuevo espacio entre las columnas
	 */
	public void setEspacioColumnas(int espacioColumnas) {
		this.espacioColumnas = espacioColumnas;
	}

	/**
	 * Devuelve Cierto si el estilo de imagen es ajustar las dimensiones
	 * a las imágenes.
	 * 
	 * @return Cierto si el estilo de imagen es ajustar las dimensiones
	 * a las imágenes.
	 */
	public boolean getAjustarAImg() {
		return ajustarAImg;
	}

	/**
	 * Sustituye el estilo de imagen por si ajustar las dimensiones
	 * a las imágenes
	 * 
	 * @param ajustarAImg Nuevo valor del estilo de imagen
	 */
	public void setAjustarAImg(boolean ajustarAImg) {
		this.ajustarAImg = ajustarAImg;
	}

	/**
	 * Devuelve Cierto si el estilo de imagen es estirar las dimensiones
	 * a las imágenes.
	 * 
	 * @return Valor del estilo de imagen
	 */
	public boolean getEstirarImg() {
		return estirarImg;
	}

	/**
	 * Sustituye el estilo de imagen por si se estira las dimensiones a las imagenes
	 * 
	 * @param estirarImg Nuevo valor del estilo de imagen
	 */
	public void setEstirarImg(boolean estirarImg) {
		// estirarImg, ajustarAImg and mantRelAspecto are separate flags, and no setter keeps them
		// consistent with each other.
		this.estirarImg = estirarImg;
	}

	/**
	 * Devuelve Cierto si el estilo de imagen es forzar a representar las imagenes
	 * en su relación de aspecto original.
	 * 
	 * @return Valor del estilo de imagen
	 */
	public boolean getMantRelAspecto() {
		return mantRelAspecto;
	}

	/**
	 * Sustituye el estilo de imagen por si se mantiene la relación de aspecto
	 * 
	 * @param mantRelAspecto Nuevo valor del estilo de imagen
	 */
	public void setMantRelAspecto(boolean mantRelAspecto) {
		this.mantRelAspecto = mantRelAspecto;
	}

	/**
	 * Devuelve el tipo de relacion de aspecto seleccionado
	 * 
	 * @return Tipo de relación de aspecto
	 */
	public String getRelAspecto() {
		return relAspecto;
	}

	/**
	 * Establece la relación de aspecto al pasada
	 * 
	 * @param relAspecto Nueva relación de aspecto
	 */
	public void setRelAspecto(String relAspecto) {
		this.relAspecto = relAspecto;
	}

	/**
	 * Devuelve la relación de aspecto personalizada
	 * 
	 * @return Relación de aspecto personalizada
	 */
	public float getRelAspectoPers() {
		// The value is used as given; nothing here relates it to relAspecto.
		return relAspectoPers;
	}

	/**
	 * Establece la relación de aspecto personalizada a la pasada
	 * 
	 * @param relAspectoPers Nueva relación de aspecto personalizada
	 */
	public void setRelAspectoPers(float relAspectoPers) {
		this.relAspectoPers = relAspectoPers;
	}

	/**
	 * Devuelve la familia del tipo de letra de la barra de frase
	 * 
	 * @return Familia del tipo de letra del área de frase
	 */
	public String getFamiliaFuenteBar() {
		// ElementoBarraView passes this, together with getEstiloFuenteBar, to
		// TextViewFuente.setFuente when it builds an element.
		return familiaFuenteBar;
	}

	/**
	 * Establece la familia del tipo de letra de la barra al pasado
	 * 
	 * @param familiaFuenteBar Familia del nuevo tipo de letra en el área de frase
	 */
	public void setFamiliaFuenteBar(String familiaFuenteBar) {
		this.familiaFuenteBar = familiaFuenteBar;
	}

	/**
	 * Devuelve el estilo del tipo de letra de la barra de frase
	 * 
	 * @return Estilo del tipo de letra del área de frase
	 */
	public String getEstiloFuenteBar() {
		return estiloFuenteBar;
	}

	/**
	 * Establece el estilo del tipo de letra de la barra al pasado
	 * 
	 * @param estiloFuenteBar Estilo del tipo de letra en el área de frase
	 */
	public void setEstiloFuenteBar(String estiloFuenteBar) {
		this.estiloFuenteBar = estiloFuenteBar;
	}

	/**
	 * Devuelve el tamaño del tipo de letra de la barra de frase
	 * 
	 * @return Tamaño del tipo de letra del área de frase
	 */
	public int getTamFuenteBar() {
		// ElementoBarraView doubles this size when the text is shown without an icon, for example
		// 14 gives 28.
		return tamFuenteBar;
	}

	/**
	 * Establece el tamaño del tipo de letra de la barra al pasado
	 * 
	 * @param tamFuenteEstBar Nuevo tamaño del tipo de letra en el área de frase
	 */
	public void setTamFuenteBar(int tamFuenteEstBar) {
		// ElementoBarraView reads the bar values only in its constructor, so a change here affects
		// only elements built afterwards.
		this.tamFuenteBar = tamFuenteEstBar;
	}

	/**
	 * Devuelve el color del texto de la barra de frase
	 * 
	 * @return Color del texto del área de frase
	 */
	public int getColorTextoBar() {
		// ElementoBarraView passes this to setTextColor, so it is an Android colour int.
		return colorTextoBar;
	}

	/**
	 * Establece el color del texto de la barra al pasado
	 * 
	 * @param colorTextoBar Nuevo color del texto en el área de frase
	 */
	public void setColorTextoBar(int colorTextoBar) {
		this.colorTextoBar = colorTextoBar;
	}

	/**
	 * Devuelve el tamaño de la barra
	 * 
	 * @return Tamaño de la barra de frase
	 */
	public int getTamBarra() {
		// The bar size is stored without limits.
		return tamBarra;
	}

	/**
	 * Sustituye el tamaño de la barra al pasado como argumento
	 * 
	 * @param tamBarra Nuevo tamaño de la barra
	 */
	public void setTamBarra(int tamBarra) {
		this.tamBarra= tamBarra;
	}	

	/**
	 * Indica si las pestañas tienen sombra
	 * 
	 * @return Cierto si las pestañas tienen sombra
	 */
	public boolean getSombra() {
		return sombra;
	}

	/**
	 * Establece si las pestañas tienen sombra
	 * 
	 * @param sombra Nuevo valor de la sombra
	 */
	public void setSombra(boolean sombra) {
		// sombra and radioSombra are independent; the radius is kept even when sombra is false.
		this.sombra= sombra;
	}	

	/**
	 * Indica el radio del degradado de la sombra
	 * 
	 * @return Radio del degradado de la sombra
	 */
	public float getRadioSombra() {
		return radioSombra;
	}

	/**
	 * Establece el valor del radio del degradado de la sombra
	 * 
	 * @param radioSombra Nuevo radio del degradado de la sombra
	 */
	public void setRadioSombra(float radioSombra) {
		this.radioSombra= radioSombra;
	}	
}

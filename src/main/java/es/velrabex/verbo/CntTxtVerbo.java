package es.velrabex.verbo;

/**
 * Verb and cell language. As a CntTxtEstatico subclass, it also matches instanceof checks for that
 * type.
 */
public class CntTxtVerbo extends CntTxtEstatico
{
	/** Atributos */
	
	String verbo;
	Conjugacion.IdiomaCelda idioma;
	
	/** Constructor */
	public CntTxtVerbo( String verbo, Conjugacion.IdiomaCelda idioma )
	{
		this.verbo = verbo;
		this.idioma = idioma;
	}
	
	/** Class getters y setters */
	public String getVerbo() {
		return verbo;
	}
	public Conjugacion.IdiomaCelda getIdioma() {
		return idioma;
	}
	
	/** Métodos */
	// Actualizar contenido de texto
	@Override
	public void actualizate()
	{
		
	}
}

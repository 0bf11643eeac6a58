package es.velrabex.verbo;

/**
 * Base for a cell's text content; each subclass refreshes it through actualizate.
 */
public abstract class CntTxt
{
	/** Constructor */
	public CntTxt()
	{
		
	}
	
	/** Métodos */
	// Actualizar contenido de texto
	public abstract void actualizate();
}

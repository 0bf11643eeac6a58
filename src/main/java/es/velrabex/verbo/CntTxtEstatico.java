package es.velrabex.verbo;

/**
 * Text content with no stored data; actualizate does nothing.
 */
public class CntTxtEstatico extends CntTxt
{

	/** Constructor */
	public CntTxtEstatico()
	{
		
	}
	
	/** Métodos */
	// Actualizar contenido de texto
	@Override
	public void actualizate()
	{
		
	}
}

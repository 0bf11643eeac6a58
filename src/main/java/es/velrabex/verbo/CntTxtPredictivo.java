package es.velrabex.verbo;

/**
 * Text content with no stored data; actualizate does nothing.
 */
public class CntTxtPredictivo extends CntTxt
{
	/** Constructor */
	public CntTxtPredictivo()
	{
		
	}
	
	/** Métodos */
	// Actualizar contenido de texto
	@Override
	public void actualizate()
	{
		
	}
}

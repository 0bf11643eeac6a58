/*
 * Text content tied to an answer by both its index and the Respuesta object; actualizate does
 * nothing.
 */
package es.velrabex.verbo;

public class CntTxtRespuesta extends CntTxt
{
	/** Atributos */
	
	int indRespuesta;
	Respuesta respuesta;
	
	/** Constructor */
	public CntTxtRespuesta()
	{
		// Stores index -1 and a null answer, so callers check for them before use.
		this( -1, null );
	}
	
	public CntTxtRespuesta( int nIndRespuesta, Respuesta nRespuesta )
	{
		indRespuesta = nIndRespuesta;
		respuesta = nRespuesta;
	}
	
	public int getIndiceRespuesta()
	{
		return indRespuesta;
	}
	
	public Respuesta getRespuesta()
	{
		return respuesta;
	}

	/** Métodos */
	// Actualizar contenido de texto
	@Override
	public void actualizate()
	{
		
	}
}

/*
 * Text content tied to a note by both its index and the Nota object; actualizate does nothing.
 */
package es.velrabex.verbo;

public class CntTxtNota extends CntTxt
{
	/** Atributos */
	
	int indNota;
	Nota nota;
	
	/** Constructor */
	public CntTxtNota()
	{
		// Defaults to index -1 and a null note.
		this( -1, null );
	}
	
	public CntTxtNota( int nIndNota, Nota nNota )
	{
		indNota = nIndNota;
		nota = nNota;
	}
	
	public int getIndiceNota()
	{
		return indNota;
	}
	
	public Nota getNota()
	{
		return nota;
	}

	/** Métodos */
	// Actualizar contenido de texto
	@Override
	public void actualizate()
	{
		
	}
}

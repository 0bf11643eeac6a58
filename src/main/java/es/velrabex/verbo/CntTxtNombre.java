package es.velrabex.verbo;

/**
 * Person and number without a verb. As a CntTxtEstatico subclass, it also matches instanceof
 * checks for that type.
 */
public class CntTxtNombre extends CntTxtEstatico
{
	/** Atributos */
	Conjugacion.PersGram persona;
	Conjugacion.NumGram numero;
	
	/** Constructor */
	public CntTxtNombre( Conjugacion.PersGram pers, Conjugacion.NumGram num )
	{
		persona = pers;
		numero = num;
	}
	
	/** Métodos */
	// Obtener persona gramatical
	public Conjugacion.PersGram getPersonaGram() {
		return persona;
	}
	// Obtener numero gramatical
	public Conjugacion.NumGram getNumeroGram() {
		return numero;
	}
	// Actualizar contenido de texto
	@Override
	public void actualizate()
	{
		
	}
}

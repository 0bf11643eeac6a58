package es.velrabex.verbo;

/**
 * Verb with grammatical category, person and number. There are no setters and actualizate is
 * empty, so the values stay as built.
 */
public class CntTxtEstaticoNuevo extends CntTxt
{
	/** Atributos */
	String verbo;
	Conjugacion.CatGram categoria;
	Conjugacion.PersGram persona;
	Conjugacion.NumGram numero;
	
	/** Constructor */
	public CntTxtEstaticoNuevo( String verbo, Conjugacion.CatGram cat, Conjugacion.PersGram pers, Conjugacion.NumGram num )
	{
		this.verbo = verbo;
		this.categoria = cat;
		this.persona = pers;
		this.numero = num;
	}
	
	/** Métodos */
	// Obtener verbo
	public String getVerbo() {
		return verbo;
	}
	// Obtener categoria gramatical
	public Conjugacion.CatGram getCategriaGram() {
		return categoria;
	}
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

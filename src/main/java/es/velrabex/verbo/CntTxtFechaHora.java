/*
 * Text content that records whether to show the date and the time; actualizate does nothing, so
 * the two flags are read only through the getters.
 */
package es.velrabex.verbo;

public class CntTxtFechaHora extends CntTxt
{
	/** Atributos */
	
	boolean fecha;
	boolean hora;
	
	/** Constructor */
	public CntTxtFechaHora( boolean fecha, boolean hora )
	{
		this.fecha = fecha;
		this.hora = hora;
	}
	
	public boolean getMuestraFecha()
	{
		return fecha;
	}
	
	public boolean getMuestraHora()
	{
		return hora;
	}
	
	/** Métodos */
	// Actualizar contenido de texto
	@Override
	public void actualizate()
	{
		
	}
}

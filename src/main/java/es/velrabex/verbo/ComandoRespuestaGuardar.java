package es.velrabex.verbo;

// clase que cuando se pulsa guarda la respuesta de la celda
public class ComandoRespuestaGuardar extends Comando
{
	public ComandoRespuestaGuardar()
	{
	}
   
	/**
	 * Saves this cell's answer, then continues with the next command.
	 */
	@Override
	public void ejecutate(Celda celda)
	{
		Principal.addRespuesta(celda);
		Principal.siguienteComando(celda);
	}	
}

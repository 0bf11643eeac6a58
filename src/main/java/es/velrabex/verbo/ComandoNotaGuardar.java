package es.velrabex.verbo;

// clase que hara que se guarde la nota
public class ComandoNotaGuardar extends Comando
{
	public ComandoNotaGuardar()
	{
	}
   
	/**
	 * Saves the current note, then continues with the next command.
	 */
	@Override
	public void ejecutate(Celda celda)
	{
		Principal.addNota();
		Principal.siguienteComando(celda);
	}	
}

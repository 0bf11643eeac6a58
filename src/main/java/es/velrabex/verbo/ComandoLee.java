package es.velrabex.verbo;

// Hace que se lea el texto de todas las celdas
public class ComandoLee extends Comando 
{
	public ComandoLee()
	{
	}
	
	/**
	 * Reads the text of every cell, then continues the chain.
	 */
	@Override
    public void ejecutate(Celda celda)
    {
	   Principal.leeTodo();
	   Principal.siguienteComando(celda);
	}	
}

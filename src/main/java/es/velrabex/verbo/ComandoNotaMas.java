package es.velrabex.verbo;

// clase que hara que se pase a la pagina siguiente de notas
public class ComandoNotaMas extends Comando
{
	public ComandoNotaMas()
	{
	}
   
	/**
	 * Shows the next page of notes, then continues the chain.
	 */
	@Override
	public void ejecutate(Celda celda)
	{
		Principal.masNotas();
		Principal.siguienteComando(celda);
	}	
}

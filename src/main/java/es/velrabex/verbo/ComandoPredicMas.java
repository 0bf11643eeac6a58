package es.velrabex.verbo;

// clase que hara que se pase a la pagina siguiente de predicciones
public class ComandoPredicMas extends Comando
{
	public ComandoPredicMas()
	{
	}
   
	/**
	 * Shows the next page of predictions, then continues the chain.
	 */
	@Override
	public void ejecutate(Celda celda)
	{
		Principal.masPrediccionTexto();
		Principal.siguienteComando(celda);
	}	
}

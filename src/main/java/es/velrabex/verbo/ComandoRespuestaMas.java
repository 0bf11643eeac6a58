package es.velrabex.verbo;

// clase que hara que se pase a la pagina siguiente de las respuestas
public class ComandoRespuestaMas extends Comando
{
	public ComandoRespuestaMas()
	{
	}
   
	/**
	 * Shows the next page of answers, then continues the chain.
	 */
	@Override
	public void ejecutate(Celda celda)
	{
		Principal.masRespuestas();
		Principal.siguienteComando(celda);
	}	
}

package es.velrabex.verbo;

// clase que borra todas las respuestas introducidas por la persona usuaria
public class ComandoRespuestaBorrarTodas extends Comando
{
	public ComandoRespuestaBorrarTodas()
	{
	}
   
	/**
	 * Deletes all user answers, then continues with the next command.
	 */
	@Override
	public void ejecutate(Celda celda)
	{
		Principal.borraTodasRespuestasUsuario();
		Principal.siguienteComando(celda);
	}	
}

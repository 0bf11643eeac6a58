package es.velrabex.verbo;

// clase que borra todas las notas del usuario
public class ComandoNotaBorrarTodas extends Comando
{
	public ComandoNotaBorrarTodas()
	{
	}
   
	/**
	 * Deletes all the user's notes, then continues with the next command.
	 */
	@Override
	public void ejecutate(Celda celda)
	{
		Principal.borraTodasNotasUsuario();
		Principal.siguienteComando(celda);
	}	
}

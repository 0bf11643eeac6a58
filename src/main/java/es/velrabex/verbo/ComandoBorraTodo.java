package es.velrabex.verbo;

/**
 * Empties the whole bar, then continues with the next command.
 */
public class ComandoBorraTodo extends Comando
{
	public ComandoBorraTodo()
	{
		
	}


	
	@Override
	public void ejecutate( Celda celda )
	{
		// Borramos todo el contenido de la barra
		Principal.getBarra().borraTodo();

		// Operación con el siguiente comando
		Principal.siguienteComando( celda );
	}

}

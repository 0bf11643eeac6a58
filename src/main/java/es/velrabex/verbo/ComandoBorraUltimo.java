package es.velrabex.verbo;

/**
 * Removes only the last bar element, then continues the chain.
 */
public class ComandoBorraUltimo extends Comando
{

	public ComandoBorraUltimo()
    {
		
	}

	@Override
	public void ejecutate( Celda celda )
	{
		// Borramos el último elemento de la barra
		Principal.getBarra().borraUltimoElem();

		// Operación con el siguiente comando
		Principal.siguienteComando( celda );
	}

}

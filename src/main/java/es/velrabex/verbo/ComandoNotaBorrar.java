package es.velrabex.verbo;

// clase que cuando es pulsado activa o desactiva el modo de borrado de notas
public class ComandoNotaBorrar extends Comando
{
	public ComandoNotaBorrar()
	{
	}
   
	/**
	 * Toggles note-deletion mode; turning it on records this cell.
	 */
	@Override
	public void ejecutate(Celda celda)
	{
		if(Principal.getModoBorrarNotas())
			Principal.removeModoBorrarNotas();
		else
 			Principal.setModoBorrarNotas(celda);
		
		Principal.siguienteComando(celda);
	}	
}

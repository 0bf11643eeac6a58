package es.velrabex.verbo;

import android.content.Context;

public class ComandoCambiaUsuario extends Comando
{
	private String nombreUsuario;
	private Context contexto;
	
	public ComandoCambiaUsuario( Context contexto, String nombreUsuario )
	{
		this.contexto = contexto;
		this.nombreUsuario = nombreUsuario;
	}
	
	/**
	 * An unknown user name is ignored; the layout is refreshed only after loading, and the chain
	 * always continues.
	 */
	@Override
	public void ejecutate( Celda celda )
	{
		// Si el usuario existe, lo cargamos
		if( Utilidades.existeUsuario( contexto, nombreUsuario )) {
			
			// Cargamos el usuario
			Utilidades.cargaUsuario( contexto, nombreUsuario );
			
			// Refrescamos el layout
			Principal.refrescaLayout( contexto );
		}
		
		// Operación con el siguiente comando
		Principal.siguienteComando( celda );
	}

}

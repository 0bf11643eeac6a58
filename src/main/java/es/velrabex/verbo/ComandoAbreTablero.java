/*
 * Opens a board: the path is resolved once here, and each run starts a CargaTableroBackgroundTask
 * and then goes on to the next command.
 */
package es.velrabex.verbo;

import android.content.Context;

public class ComandoAbreTablero extends Comando
{
	
	private String rutaTablero;
	private Context contexto;
	
	public ComandoAbreTablero( Context contexto, String rtTablero, String pathDirTableroOrig, boolean esRutaRelativa )
	{
		// Must be a Principal, since ejecutate casts it to create the task.
		this.contexto = contexto;
		
		// Cálculo ruta del tablero a abrir
		this.rutaTablero = Utilidades.calculaRuta( rtTablero, pathDirTableroOrig, esRutaRelativa );
	}
	
	@Override
	public void ejecutate( Celda celda )
	{
		( ( Principal )contexto ).new CargaTableroBackgroundTask( rutaTablero ).execute();
		
		// Operación con el siguiente comando
		Principal.siguienteComando( celda );
	}
}

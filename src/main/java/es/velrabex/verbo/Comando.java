/*
 * Base for cell actions: subclasses implement ejecutate, and the inner listener can hold a run
 * back until message playback ends.
 */
package es.velrabex.verbo;

import android.content.Context;

public abstract class Comando
{
	
	/** Constructor */
	public Comando()
	{
	
	}
	
	
	public abstract void ejecutate( Celda celda );
	
	// Ejecuta el comando cuando termina la reproducción del mensaje en curso
	public class miOnMensajeCompletadoListener implements ReproductorMensajes.OnRepMsjCompletadaListener
	{
		Context contexto;
		Celda celda;
		
		public miOnMensajeCompletadoListener( Context contexto, Celda celda )
		{
			this.contexto = contexto;
			this.celda = celda;
		}

		@Override
		public void onRepMsjCompletada()
		{
			// Cleared before ejecutate so the listener fires once, and any listener that ejecutate
			// registers is kept.
			Principal.repMensajes.setOnRepMsjCompletadaListener( null );
			ejecutate( celda );
		}
	}
}

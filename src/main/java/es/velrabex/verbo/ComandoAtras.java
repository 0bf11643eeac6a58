/*
 * Goes back with Principal.saltaAtras, then on to the next command; with esperarHabla set while a
 * message is playing, it waits for playback to finish first.
 */
package es.velrabex.verbo;

import android.content.Context;

public class ComandoAtras extends Comando
{
	/** Boolean esperarHabla */
	private boolean esperarHabla;
	
	/** Context */
	private Context contexto;

	/** Celda */
	private Celda celda;
	
	public ComandoAtras(Context mContexto, boolean mEsperarHabla) {
		this.esperarHabla = mEsperarHabla;
		this.contexto = mContexto;
	}
	

	@Override
	public void ejecutate( Celda nCelda )
	{
		this.celda = nCelda;
		if( esperarHabla )
		{
			if( Principal.repMensajes.getEstaHablando() )
			{
				// The listener clears itself and calls ejecutate with the same cell, so the
				// speaking check runs again.
				Principal.repMensajes.setOnRepMsjCompletadaListener( new miOnMensajeCompletadoListener( contexto, nCelda ));
			}
			else {
				ejecuta(celda);
			}
		}
		else {
			ejecuta(celda);
		}
	}
	
	public void ejecuta( Celda celda )
	{
		Principal.saltaAtras();
		// Operación con el siguiente comando
		Principal.siguienteComando( celda );
	}


	public boolean esperarHabla() {
		return esperarHabla;
	}

}

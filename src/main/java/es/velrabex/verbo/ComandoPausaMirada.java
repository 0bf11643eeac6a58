package es.velrabex.verbo;

import android.content.Context;

// Pone en pausa el seguimiento de la mirada si no lo estaba.
public class ComandoPausaMirada extends Comando
{
	Context contexto;

	public ComandoPausaMirada(Context mContexto)
	{
		contexto  = mContexto;
	}

	@Override
	public void ejecutate(Celda celda)
	{
		// Acts only when a gaze device is configured. This command only pauses and never resumes
		// tracking.
		if(Principal.misPreferencias.getHayDispMirada())
		{
			if(!Principal.getPausaMirada())
    			Principal.setPausaMirada(true);
		}
		Principal.siguienteComando(celda);
	}
}

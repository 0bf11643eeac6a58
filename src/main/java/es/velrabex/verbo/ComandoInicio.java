package es.velrabex.verbo;

import android.content.Context;

// clase que contiene la informacion necesaria para el comando inicio (si esperar o no a que termine de hablar)
public class ComandoInicio extends Comando
{
    // si el comando espera a que termine de reproducirse el mensaje
	private boolean esperarHabla;
	private Celda celda; // se guarda la celda para usarla cuando termine el evento mensaje completado
	private Context contexto;

	public ComandoInicio(Context mContexto, boolean mEsperarHabla)
	{
		esperarHabla = mEsperarHabla;
		contexto = mContexto;
	}

	/**
	 * If esperarHabla is set and speech is playing, the jump is deferred to a completion listener
	 * that holds the cell. Otherwise it happens immediately.
	 */
	public void ejecutate(Celda nCelda)
	{
		// si tiene que esperar a que se termine de completar el mensaje y hay un mensaje hablando se espera
	    this.celda = nCelda;
		if(esperarHabla && Principal.repMensajes.getEstaHablando())
	    	Principal.repMensajes.setOnRepMsjCompletadaListener(
	    			new Comando.miOnMensajeCompletadoListener(contexto, nCelda));
	    else
			ejecuta(celda);
	}

	/**
	 * The jump to the start page comes before advancing to the cell's next command.
	 */
	public void ejecuta(Celda celda)
	{
		Principal.saltaAInicio();
		Principal.siguienteComando(celda);
	}

	public boolean esperarHabla()
	{
		return esperarHabla;
	}
}

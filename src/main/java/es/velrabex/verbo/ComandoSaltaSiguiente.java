package es.velrabex.verbo;

import android.content.Context;

public class ComandoSaltaSiguiente extends Comando
{
	private boolean esperarHabla;
	private Celda celda; // se guarda la celda para usarla cuando termine el evento mensaje completado
	private Context contexto;

	public ComandoSaltaSiguiente(Context mContexto, boolean nEsperarHabla)
	{
		esperarHabla = nEsperarHabla;
		contexto =  mContexto;
	}

	/**
	 * If esperarHabla is set and speech is playing, the jump waits for a completion listener that
	 * holds the cell; otherwise it jumps immediately.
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
	 * Jumps to the next page first, then continues with the cell's next command.
	 */
	public void ejecuta(Celda celda)
	{
		Principal.saltaSiguiente();
		Principal.siguienteComando(celda);
	}

	public boolean esperarHabla()
	{
		return esperarHabla;
	}
}

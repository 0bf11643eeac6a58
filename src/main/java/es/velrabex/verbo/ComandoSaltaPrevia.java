package es.velrabex.verbo;

import android.content.Context;

// comando que salta a la pagina previa
public class ComandoSaltaPrevia extends Comando
{
	private boolean esperarHabla;
	private Celda celda; // se guarda la celda para usarla cuando termine el evento mensaje completado
	private Context contexto;

	public ComandoSaltaPrevia(Context mContexto, boolean nEsperarHabla)
	{
		esperarHabla = nEsperarHabla;
		contexto =  mContexto;
	}

	/**
	 * If esperarHabla is set and speech is playing, the jump is deferred to a completion listener
	 * that holds the cell; otherwise it jumps now.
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
	 * Jumps to the previous page first, then continues with the cell's next command.
	 */
	public void ejecuta(Celda celda)
	{
		Principal.saltaPrevia();
		Principal.siguienteComando(celda);
	}

	public boolean esperarHabla()
	{
		return esperarHabla;
	}
}

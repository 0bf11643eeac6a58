package es.velrabex.verbo;

import android.content.Context;

// clase que contiene la informacion necesaria para el comando saltar (la pagina a la que debe saltar y si debe o no
// esperar a que termine de hablar)
public class ComandoSaltar extends Comando
{
    // si el comando espera o no a que termine de leerse el mensaje (si es así el salto se hará
	// cuando termine de oirse el mensaje)
	private boolean esperarHabla;
	private int indPaginaSalto; // indice de la pagina a la que se salta
	private Celda celda; // se guarda la celda para usarla cuando termine el evento mensaje completado
	private Context contexto;

	public ComandoSaltar(Context mContexto, int indicePagina, boolean nEsperarHabla)
	{
		// Negative indices are clamped to 0, so the jump always targets a non-negative page index.
		if(indicePagina >= 0)
		  indPaginaSalto = indicePagina;
		else
		  indPaginaSalto = 0; 
		esperarHabla = nEsperarHabla;
		contexto = mContexto;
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
	 * The jump comes before advancing, so the next command runs after the page change.
	 */
	public void ejecuta(Celda celda)
	{
		Principal.saltaAPagina(indPaginaSalto);
		Principal.siguienteComando(celda);
	}
		
	// devuelve si se espera a que termine de hablar antes de saltar
	public boolean esperarHabla()
	{  
		return esperarHabla;
	}	
}

package es.velrabex.verbo;

import android.content.Context;

public class ComandoConjugar extends Comando {

	// Contexto
	Context contexto;

	//Nueva persona gram
	Conjugacion.PersGram persona;

	//Nuevo número gram
	Conjugacion.NumGram numero;
		
	//Nuevo tiempo gram
	Conjugacion.TiempoGram tiempo;

	/**
	 * Each flag decides whether its value is applied. When a flag is false, the matching value is
	 * ignored and may be null.
	 */
	boolean cambiaPersona, cambiaNumero, cambiaTiempo;
	
	
	public ComandoConjugar( Context ctxt, boolean cambioP, Conjugacion.PersGram persona, boolean cambioN, Conjugacion.NumGram numero, boolean cambioT, Conjugacion.TiempoGram tiempo  ) {
		this.cambiaPersona = cambioP;
		this.persona = persona;
		this.cambiaNumero = cambioN;
		this.numero = numero;
		this.cambiaTiempo = cambioT;
		this.tiempo = tiempo;
		
		this.contexto = ctxt;
	}

	
	
	/**
	 * setConjugacion runs even when no flag is set, so the board text is refreshed on every
	 * execution.
	 */
	@Override
	public void ejecutate( Celda celda ) {
		
		
		//persona gram
		if( cambiaPersona ) {
			Principal.getConjugacion().setPersonaGram( persona );
		}
		//numero gram
		if( cambiaNumero ) {
			Principal.getConjugacion().setNumeroGram( numero );
		}
		//tiempo gram
		if( cambiaTiempo ) {
			
			Principal.getConjugacion().setTiempoGram( tiempo );
		}
	
		
		//Actualizamos el contenido del texto del tablero
		Principal.getPagina().setConjugacion();
		
		// Operación con el siguiente comando
		Principal.siguienteComando( celda );
	}

}

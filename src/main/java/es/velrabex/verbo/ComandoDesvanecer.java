package es.velrabex.verbo;

// clase que desvanece el componente de la celda
public class ComandoDesvanecer extends Comando
{
	boolean esconderComp;
	
	public ComandoDesvanecer(boolean esconderComp)
	{
		this.esconderComp = esconderComp;
	}
	
	/**
	 * Fades the component at the cell's index, then continues the chain.
	 */
	@Override
    public void ejecutate(Celda celda)
    {
	   Principal.desvanece(celda.getIndice(), esconderComp);
	   Principal.siguienteComando(celda);	
    }   		
}

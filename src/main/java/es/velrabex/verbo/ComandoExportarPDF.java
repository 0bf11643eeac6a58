package es.velrabex.verbo;

// Cuando se escoge exportar PDF se lanza este comando para guardar la imagen del panel actual
public class ComandoExportarPDF extends Comando 
{
	public ComandoExportarPDF()
	{
	}
	
	/**
	 * Saves the current panel's image, then continues with the next command.
	 */
	@Override
    public void ejecutate(Celda celda)
    {
		Principal.guardaImagen(); 
		Principal.siguienteComando(celda);
	}
}

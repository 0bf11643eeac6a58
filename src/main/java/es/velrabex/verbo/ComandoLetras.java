package es.velrabex.verbo;

import android.content.Context;

// clase que contiene las letras que se escriben al ejecutarse el comando
public class ComandoLetras extends Comando
{
	private String  letras;  // uno o más caracteres a escribir
	private String  imagen;
	
	public ComandoLetras(Context contexto, String mensaje, String nImagen)
	{
		letras = mensaje;
		imagen = nImagen;
   	}
	
	/**
	 * The whole command is passed so that both the letters and the image are available, then the
	 * chain continues.
	 */
	@Override
	public void ejecutate(Celda celda) 
	{   
    	Principal.escribeLetras(this);
		Principal.siguienteComando(celda);
	}	
	
	public String getImagen()
	{
		return imagen;
	}	

	public String getLetras()
	{
		return letras;
	}
}

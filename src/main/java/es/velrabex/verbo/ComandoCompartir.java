package es.velrabex.verbo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Shares the bar as plain text or as an image. With an empty message, no image or a picture the
 * gallery refuses it only moves to the next command.
 */
public class ComandoCompartir extends Comando
{
	private Context contexto;
	private boolean comoTexto;
	
	public ComandoCompartir(Context contexto, boolean comoTexto )
	{
		this.contexto = contexto;
		this.comoTexto = comoTexto;
	}

	
	@Override
	public void ejecutate( Celda celda )
	{
		// Si comoTexto, compartimos el mensaje de la barra
		if( this.comoTexto )
		{
			// Guardamos el mensaje en una cadena
			String mensaje = Principal.mensajeBarra();
			
			// Solo compartimos si hay mensaje
			if( mensaje != null && !mensaje.equals( "" ))
			{
				Intent sharingIntent = new Intent( android.content.Intent.ACTION_SEND );
				
				sharingIntent.setType( "text/plain" );
				sharingIntent.putExtra( android.content.Intent.EXTRA_TEXT, mensaje );
				
				contexto.startActivity( Intent.createChooser( sharingIntent, "Compartir a través de" ));
			}
		}
		// Si no es comoTexto, compartimos la imagen de la barra
		else
		{
			// Guardamos la imagen en un bitmap
			Bitmap imagen = Principal.getImagenBarra();
			
			// Solo compartimos si hay imagen
			if( imagen != null )
			{
				Intent sharingIntent = new Intent( android.content.Intent.ACTION_SEND );
				
				// The bitmap is inserted into MediaStore first so the receiving app gets a content
				// URI. Each share adds a new gallery entry titled Imagen.
				String imagenGuardada = MediaStore.Images.Media.insertImage( contexto.getContentResolver(), imagen, "Imagen", null );
				// If the gallery refuses the picture (null) there is nothing to share
				if( imagenGuardada != null )
				{
					Uri imageUri = Uri.parse( imagenGuardada );
					
					sharingIntent.setType( "image/jpg" );
					sharingIntent.putExtra( android.content.Intent.EXTRA_STREAM, imageUri );
					
					String shareBody = contexto.getResources().getString( R.string.compartir_a_traves_de );
					contexto.startActivity( Intent.createChooser( sharingIntent, shareBody ));
				}
			}
		}
		
		// Operación con el siguiente comando
		Principal.siguienteComando( celda );
	}
}

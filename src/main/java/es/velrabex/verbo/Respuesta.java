package es.velrabex.verbo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class Respuesta
{

	private Celda celda;

	public Respuesta(int indiceNota, Celda nCelda)
	{
		celda = nCelda;
		nCelda.getTexto();
	}

	public String getTexto()
	{
		return celda.getTexto();
	}

	/**
	 * Returns null when the image file does not exist; decodeFile also returns null for data it
	 * cannot decode.
	 */
	public Bitmap getImagen()
	{
		String ImagePath = celda.getImagenPath();
		File imgFil = new File(ImagePath);
		if (imgFil.exists())
		{
			Bitmap bitmapImagen = BitmapFactory.decodeFile(ImagePath,
					new BitmapFactory.Options());
			return bitmapImagen;
		} else
		{
			return null;
		}
	}
}

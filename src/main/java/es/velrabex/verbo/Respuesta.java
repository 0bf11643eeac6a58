/*
 * Wraps a Celda as an answer: its text comes straight from the cell, and its image is decoded from
 * the cell's image path, or null when no file exists there.
 */
package es.velrabex.verbo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class Respuesta
{

	private Celda celda;

	public Respuesta(int indiceRespuesta, Celda nCelda)
	{
		celda = nCelda;
		nCelda.getTexto();
	}

	public String getTexto()
	{
		return celda.getTexto();
	}

	public Bitmap getImagen()
	{
		String imagePath = celda.getImagenPath();
		File imgFil = new File(imagePath);
		if (imgFil.exists())
		{
			return BitmapFactory.decodeFile(imagePath,
					new BitmapFactory.Options());
		} else
		{
			return null;
		}
	}
}

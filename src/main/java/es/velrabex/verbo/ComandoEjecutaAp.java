package es.velrabex.verbo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import java.io.File;

// Ejecuta la aplicacion o abre el fichero indicado en el comando.
public class ComandoEjecutaAp extends Comando
{
    Context contexto;
    String     uriString;
	String     parametros;
	boolean        esPaquete = false;
	
    /**
     * Classified once here. An installed package name is kept as is; anything else is resolved as
     * a path relative to the source tablero's directory.
     */
    public ComandoEjecutaAp(Context mContexto, String uriApp, String params, String pathDirTableroOrig, boolean nombreRelativo)
    {
		contexto  = mContexto;
		uriString = uriApp;
		parametros = params;

		if(existePaquete(contexto.getPackageManager(), uriApp))
			esPaquete = true;
		else // si no es un paquete se calcula la ruta respecto al directorio del tablero origen
		{
			uriString = Utilidades.calculaRuta(uriApp, pathDirTableroOrig, nombreRelativo);
		}
	}
	    
	@Override
    public void ejecutate(Celda celda)
    {
    	try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PackageManager myPM = contexto.getPackageManager();

			// The package is checked again, since it may have been uninstalled after construction.
			// In that case the name is opened as data instead.
			if(esPaquete && existePaquete(myPM, uriString))
			{
				intent = contexto.getPackageManager().getLaunchIntentForPackage(uriString);
			}
			else // No es un paquete sino un fichero para abrir con el programa por defecto
			{
				String type = null;
				Uri datos = Uri.parse(uriString);
				// A MIME type is inferred from the extension only for non-URL paths; URLs are sent
				// with a null type.
				if(!URLUtil.isValidUrl(uriString) )
				{
					Uri miUri = Uri.fromFile(new File(uriString));
					String extension = MimeTypeMap.getFileExtensionFromUrl(miUri.toString());
					if(extension != null)
					{
						type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					}
					// A path on the device goes to the viewer as a content Uri of the app's file
					// provider, with leave to read it (a bare path matches no viewer).
					if(new File(uriString).isAbsolute())
					{
						datos = FileProvider.getUriForFile(contexto, contexto.getPackageName() + ".provider", new File(uriString));
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				}
				intent.setDataAndType(datos, type);
			}

    		// The format is entries separated by ";;", each "key::value" or "key::value::type".
    		// The type is matched against the boolean, integer and float resource strings; an
    		// unknown type is sent as a String. Entries with any other part count are ignored.
    		String[] paramPares = parametros.split(";;"); 
    		for(int i=0; i<paramPares.length; i++)
    		{
    			if(!paramPares[i].equals(""))
    			{
					String[] clavPares = paramPares[i].split("::");
					if(clavPares.length == 2)
						intent.putExtra(clavPares[0], clavPares[1]);
					else if(clavPares.length == 3)
					{
						// A value that fails to parse drops only that extra; the others are still
						// added.
						try
						{
							Resources miRes = contexto.getResources();
							if(clavPares[2].equals(miRes.getString(R.string.boolean_param)))
							{
								boolean valor = Boolean.parseBoolean(clavPares[1]);
								intent.putExtra(clavPares[0], valor);
							}
							else if(clavPares[2].equals(miRes.getString(R.string.integer_param)))
							{
								int valor = Integer.parseInt(clavPares[1]);
								intent.putExtra(clavPares[0], valor);
							}
							else if(clavPares[2].equals(miRes.getString(R.string.float_param)))
							{
								float valor = Float.parseFloat(clavPares[1]);
								intent.putExtra(clavPares[0], valor);
							}
							else
								intent.putExtra(clavPares[0], clavPares[1]);
						}
						catch(Exception e){;}
					}
    	 		}
    		}
			contexto.startActivity(intent);
		}
		catch(Exception e){;} // consume la excepcion del no existe la aplicacion
		
		Principal.siguienteComando(celda);
    }
    
    // comprueba si un paquete existe en el dispositivo
    public boolean existePaquete(PackageManager myPM, String nombrePaquete)
    { 
    	try
    	{
    		myPM.getPackageInfo(nombrePaquete, PackageManager.GET_META_DATA);
    	}
    	catch(PackageManager.NameNotFoundException e)
    	{
    		return false;
    	}
    	return true;
    }
}

/*
 * Sends a text message to a fixed number, using either its own text or the message bar's text. On
 * API 23 and later it first checks the SEND_SMS permission. If that permission is missing, it only
 * asks the activity for it with code Principal.PRQ_SEND_SMS and sends nothing on this run.
 */
package es.velrabex.verbo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SmsManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

// clase que cuando se activa envia un mensaje de texto al numero indicado
public class ComandoSMS extends Comando
{

	Context contexto;
	boolean usaMnsjBar;
	String  numTelefono;
	String  mensaje;

	public ComandoSMS(Context nContexto, boolean nUsaMnsjBar, String nNumTelefono, String nMensaje)
	{
		contexto = nContexto;
		usaMnsjBar = nUsaMnsjBar;
		numTelefono = nNumTelefono;
		mensaje = nMensaje;
	}
   
	@Override
	public void ejecutate(Celda celda)
	{
		try
    	{
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	        {
    	        if (ContextCompat.checkSelfPermission(contexto, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
        	    {
         	       // The context is cast to Activity here, and any exception from this request or
         	       // the send is swallowed by the catch below.
         	       ActivityCompat.requestPermissions((Activity)contexto, new String[]{Manifest.permission.SEND_SMS}, Principal.PRQ_SEND_SMS);
        	    }
            	else
	               mandaMensaje();
	        }
    	    else // en versiones anteriores a la 23 el permiso se concede al instalar
    	       mandaMensaje();	
	    } 
	    catch(Exception e){;}
	    finally
	    {
			// The finally block keeps the command chain going whether the send worked, failed or
			// waited on the permission.
			Principal.siguienteComando(celda);
	    }
	}

	public void mandaMensaje()
	{
		SmsManager smsManager = SmsManager.getDefault();
		String mensajSMS;
		if(usaMnsjBar)
			mensajSMS = Principal.mensajeBarra();
		else
			mensajSMS = mensaje;
		// A null or empty text, such as an empty message bar, sends nothing.
		if((mensajSMS != null) && (!mensajSMS.equals("")))	
			smsManager.sendTextMessage(numTelefono, null, mensajSMS, null, null);
	}		
	
}

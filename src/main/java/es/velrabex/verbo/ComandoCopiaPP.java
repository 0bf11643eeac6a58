package es.velrabex.verbo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ComandoCopiaPP extends Comando
{
    private Context contexto;


    public ComandoCopiaPP( Context contexto, boolean esperarHabla )
    {
        this.contexto = contexto;
    }


    /**
     * A null or empty message leaves the clipboard unchanged. The chain continues either way.
     */
    @Override
    public void ejecutate( Celda celda )
    {
        // Copiamos al portapapeles el contenido del panel, si es que tiene.

        // Guardamos el mensaje en una cadena
        String mensaje = Principal.mensajeBarra();

        // Solo copiamos si hay mensaje
        if( mensaje != null && !mensaje.equals( "" )) {

            ClipboardManager cm = (ClipboardManager)contexto.getSystemService( Context.CLIPBOARD_SERVICE );

            // Only the plain text is placed on the clipboard, labelled texto, replacing the
            // current clip.
            ClipData cd = ClipData.newPlainText( "texto", mensaje );

            cm.setPrimaryClip( cd );
        }

        // Operación con el siguiente comando
        Principal.siguienteComando( celda );
    }

}

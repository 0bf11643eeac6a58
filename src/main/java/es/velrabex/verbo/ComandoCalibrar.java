package es.velrabex.verbo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ComandoCalibrar extends Comando {

    Context contexto;

    /**
     * contexto must be an Activity; ejecutate casts it to start the activity for a result.
     */
    public ComandoCalibrar(Context mContexto)
    {
        contexto = mContexto;

    }


    /**
     * Without a gaze device nothing opens. Either way, siguienteComando runs at once, not after
     * the calibration result.
     */
    @Override
    public void ejecutate( Celda celda )
    {
        // Sólo se produce si hay dispositivo asociado
        if( Principal.misPreferencias.getHayDispMirada() )
        {
            // Creamos el intent que lanzará la actividad
            Intent nIntent = new Intent( contexto, CalibracionActivity.class );
            // Añadimos el tipo de actividad desde la que se lanza
            nIntent.putExtra( "COMANDO", "Comando" );
            // Abrimos la actividad
            ((Activity) contexto).startActivityForResult( nIntent, Principal.ACTIVITY_CALIBRAR );
        }

        // Operación con el siguiente comando
        Principal.siguienteComando( celda );

    }
}

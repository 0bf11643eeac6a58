/*
 * Receives a broadcast and, if the active user's own preferences enable it, starts the Principal
 * activity in a new task.
 */
package es.velrabex.verbo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LanzarInicio extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String  claveUsuarioActivo;

        SharedPreferences misPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        // The stored user key names the per-user preferences file opened next, so each user keeps
        // a separate launch setting.
        claveUsuarioActivo = misPreferences.getString(context.getResources().getString(R.string.pref_usuario_selec), "");

        SharedPreferences prefs_usuario = context.getSharedPreferences(claveUsuarioActivo, Context.MODE_PRIVATE);
        // If that user never set the option, the default comes from a boolean resource.
        boolean entrarVerbo = prefs_usuario.getBoolean(context.getResources().getString(R.string.pref_lanza_verbo_inicio),
                context.getResources().getBoolean(R.bool.pref_lanza_verbo_inicio_def));

        if (entrarVerbo){
            Intent entrar = new Intent(context, Principal.class);
            // A receiver's context is not an Activity, so Android refuses startActivity unless
            // this flag opens a new task.
            entrar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(entrar);
        }
    }
}

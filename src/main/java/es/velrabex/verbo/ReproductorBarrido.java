package es.velrabex.verbo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

// Controlamos con esta clase la reproducción de sonidos y mensaje TTS de forma ordenada.
// Los pitidos se cuentan y los mensajes se encolan, de esta forma no se pierden si llega
// uno nuevo; al terminar uno, el listener correspondiente lanza el siguiente.
public class ReproductorBarrido {
    /**
     * Each pending beep is counted here and each pending message is queued, so rapid calls neither
     * overlap nor get lost.
     */
    private TextToSpeech tts;
    private HashMap<String, String> paramsTTS;
    private MediaPlayer repSonido;
    private Uri tonoBarrido;
    /**
     * True from the first habla() until the queue drains; while true, new messages wait in
     * listaMensajes.
     */
    private boolean estaHablando;
    /**
     * Counts beeps requested and not yet finished, including the one playing. Zero means the
     * player is idle and the next pita() starts sound at once.
     */
    private int numPitidos;
    private Context contexto;
    private LinkedList<String> listaMensajes;
    private OnRepMsjCompletadaListener mOnRepComp;

    public interface OnRepMsjCompletadaListener {
        void onRepMsjCompletada();
    }

    public ReproductorBarrido(Context context){
        contexto = context;
        numPitidos = 0;
        estaHablando = false;
        listaMensajes = new LinkedList<>();
        String motorTTS = Principal.misPreferencias.getMotorTTS();
        paramsTTS = new HashMap<>();
        // Voice and speed are applied asynchronously in onInit, so speech requested before that
        // callback runs does not have them yet.
        tts = new TextToSpeech(contexto, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Utilidades.inicializaIdVozTTS(contexto, tts, paramsTTS, Principal.misPreferencias.getVelocidadVoz());
            }
        }, motorTTS);

        repSonido = new MediaPlayer();
        // The stream type only takes effect if set before the player is prepared.
        repSonido.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Ajustamos el volumen inicial del sonido de barrido al ajustado en preferencias
        setVolumenBeep(Principal.misPreferencias.getVolumenMusica());
        tonoBarrido = Principal.misPreferencias.getTonoRealimBarrido();
        try {
            repSonido.setDataSource(contexto, tonoBarrido);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void actualizaMotorTTS(String motorTTS){
        tts = new TextToSpeech(contexto,new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Utilidades.inicializaIdVozTTS(contexto, tts,paramsTTS, Principal.misPreferencias.getVelocidadVoz());
            }
        },motorTTS);
    }

    public void setTonoBarrido(Uri nTonoB){
        // Hay que reinicializar el MediaPlayer para configurarlo con otro sonido
        tonoBarrido = nTonoB;
        // reset() returns the player to Idle, the only state where setDataSource is accepted.
        repSonido.reset();
        tonoBarrido = Principal.misPreferencias.getTonoRealimBarrido();
        try {
            repSonido.setDataSource(contexto, tonoBarrido);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While a beep is playing, a new request only raises the count and siguientePitido plays the
     * rest one after another. For example, three calls during one beep leave numPitidos at 4, and
     * four beeps sound in total.
     */
    public void pita(){
        if (numPitidos > 0) {
            numPitidos++;
        } else {
           pitido();
            numPitidos++;
        }
    }

    public void pitido(){
        try {
            // onCompletion calls stop(), which leaves the player needing prepare() again before
            // every start().
            repSonido.prepare();
            repSonido.start();
            repSonido.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.stop();
                    siguientePitido(false);
                }

            });
            repSonido.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer player, int error, int extra) {
                    siguientePitido(false);
                    return false;
                }

            });
        } catch (Exception e){
            // Para solucionar: java.lang.IllegalStateException al hacer prepare en un MediaPlayer
            // reseteamos el MediaPlayer
            repSonido.reset();
            // Cargamos nuevamente el sonido del barrido
            try {
                repSonido.setDataSource(contexto, tonoBarrido);
            } catch (Exception e2) {
                e.printStackTrace();
            }
            // Damos por supuesto que ha terminado el último pitido y reproducimos el siguiente
            siguientePitido(false);
        }
    }

    /**
     * Runs once per finished or failed beep and replays while any remain. When the count reaches
     * zero, the listener is posted to the UI thread, and contexto must be an Activity for this
     * cast.
     */
    private void siguientePitido(boolean esTTS){
        numPitidos--;
        if (numPitidos > 0) {
            pitido();
        } else {
            ((Activity)contexto).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mOnRepComp != null)
                        mOnRepComp.onRepMsjCompletada();
                }
            });
        }
    }

    public synchronized void habla(String mensaje){
        //En el barrido hay que implementar el habla como cola, dado que en los menús de caracteres
        //hay que decir algo e interrumpir al TTS no da buen resultado
        if (estaHablando)   {
            listaMensajes.add(mensaje);
        } else {
            estaHablando = true;
            hablaTTS(mensaje);
        }
    }

    public void hablaTTS(String mensaje){
        // Text is lowercased before speaking. Empty text is not spoken but still advances the
        // queue, so estaHablando is cleared.
        String mens = mensaje.toLowerCase();
        if (tts != null && !mens.equals("")) {
            tts.speak(mens, TextToSpeech.QUEUE_ADD, paramsTTS);
            // onUtteranceCompleted only fires when paramsTTS holds an utterance id; without one
            // the queue never advances and estaHablando stays true. The callback arrives off the
            // UI thread.
            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    siguienteMensaje(true);
                }
            });
        } else {
            siguienteMensaje(true);
        }
    }

    /**
     * Messages are taken in arrival order. When none are left, the busy flag is cleared and the
     * listener is notified on the UI thread.
     */
    private synchronized void siguienteMensaje(boolean esTTS){
        if (listaMensajes.size() > 0) {
            hablaTTS(listaMensajes.pollFirst());
        } else {
            estaHablando = false;
            ((Activity)contexto).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mOnRepComp != null)
                        mOnRepComp.onRepMsjCompletada();
                }
            });
        }
    }

    public void destroy(){
        if (tts!=null){
            tts.stop();
            tts.shutdown();
        }
        if (repSonido != null)
            repSonido.release();
    }

    /**
     * Drops pending beeps and messages and reloads the tone so the next pitido() can prepare.
     * Speech already handed to tts keeps playing.
     */
    public synchronized void resetea(){
        estaHablando = false;
        numPitidos = 0;
        // Removing the list from itself empties it.
        listaMensajes.removeAll(listaMensajes);
        repSonido.reset();
        try {
            repSonido.setDataSource(contexto, tonoBarrido);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnRepMsjCompletadaListener(OnRepMsjCompletadaListener listener) {
        mOnRepComp = listener;
    }

    public TextToSpeech getTTS(){
        return tts;
    }

    /**
     * Modificador del volumen de los beeps
     *
     * Método para modificar el volumen de.
     * <p/>
     * Los valores posibles del volumen van entre 0 y el valor deñ parámetro
     * <strong>pref_volumen_musica_max</strong> de los valores de preferencia.
     * <p/>
     * La escala que se utoliza en en logarítmica, para que la variación percibida en el volumen sea lineal.
     *
     * @param volumenBeep valor del volumen de reproducción de los beeps. Debe estar comprendido entre 0 y
     *                    <strong>pref_volumen_musica_max</strong>.
     */
    public void setVolumenBeep(int volumenBeep)
    {
        // Leemos de recursos el valor máximo que ha de tener el volumen
        TypedValue outValue = new TypedValue();
        contexto.getResources().getValue(R.dimen.pref_volumen_musica_max, outValue, true);
        float outFloatMaxValue = outValue.getFloat();
        // Si se recibe un valor de volumen igual o superior al máximo se ajusta el valor
        float outFloatValue;
        // At or above the maximum, the beep plays at full gain.
        if (volumenBeep >= outFloatMaxValue) {
            this.repSonido.setVolume(1, 1);
        } else {
            // El volumen de reproducción como parámetro atenúa el valor máximo
            outFloatValue = (float) (Math.log(outFloatMaxValue - volumenBeep) / Math.log(outFloatMaxValue));
            // set volume level
            this.repSonido.setVolume(1 - outFloatValue, 1 - outFloatValue);
        }
    }


    public void cargaArchivoBeep()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
        boolean isFirstRun = prefs.getBoolean(contexto.getResources().getString(R.string.pref_first_run),
                contexto.getResources().getBoolean(R.bool.pref_first_run_def));

        // The flag is written false before the copy starts, so the copy runs on the first call
        // only, even if it later fails.
        if (isFirstRun) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(contexto.getString(R.string.pref_first_run), false);
            editor.commit();

            // Copying and MediaStore inserts run off the UI thread.
            new CargaBeepBackgroundTask(contexto).execute();
        }
    }

    private class CargaBeepBackgroundTask extends AsyncTask<Void, Void, Void> {

        Context contexto;

        private CargaBeepBackgroundTask(Context contexto) {
            this.contexto = contexto;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String[] selectedNotifications = new String[]{"velrabex_verbo_beep_1.wav",
                    "velrabex_verbo_beep_2.wav"};
            String[] selectedNames = new String[]{"Velrabex Verbo beep 1",
                    "Velrabex Verbo beep 2"};

            for (int q = 0; q < selectedNotifications.length; ++q) {

                String notification = selectedNotifications[q];
                AssetManager assetManager = this.contexto.getAssets();

                // The files go to the public Notifications folder so they can be picked as a tone.
                // Files already there are kept and not copied again.
                File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), notification);

                if (!out.exists()) {
                    BufferedInputStream in = null;
                    BufferedOutputStream outStream = null;

                    try {
                        InputStream asset = assetManager.open("sounds/" + notification);
                        in = new BufferedInputStream(asset);
                        outStream = new BufferedOutputStream(new FileOutputStream(out));

                        // Copies in 1 KB chunks until read() returns -1 at end of asset.
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                            outStream.write(buffer, 0, read);
                        }

                        in.close();
                        outStream.close();
                    } catch (IOException e) {
                        // On a failed copy, both streams are closed with errors ignored, and the
                        // loop still registers this path and moves on to the next file.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ioe) {
                            }
                        }
                        if (outStream != null) {
                            try {
                                outStream.close();
                            } catch (IOException ioe) {
                            }
                        }
                    }
                }

                // Registration runs for every file, whether it was copied now or already existed.
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(out.getAbsolutePath());

                // Make Android the media scanner into the sdcard folder
                this.contexto.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, out.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, selectedNames[q]);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                // Flagged only as a notification sound, with a readable title for the tone picker.
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                this.contexto.getContentResolver().insert(uri, values);
            }
            return null;
        }
    }
}

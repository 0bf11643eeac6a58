package es.velrabex.verbo;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

// Controlamos con esta clase la reproducción de sonidos y mensaje TTS de forma ordenada.
// Los mensajes se encolan, de esta forma no se pierden si llega uno nuevo; al terminar
// uno, el listener correspondiente lanza el siguiente.
public class ReproductorMensajes {
    private TextToSpeech tts;
    private HashMap<String, String> paramsTTS;
    private MediaPlayer repSonido;
    private boolean estaHablando;
    private Context contexto;
    private LinkedList<Mensaje> listaMensajes;
    private OnRepMsjCompletadaListener mOnRepComp;
    private OnMotorTTSComplListener listenerTTS;

    public interface OnRepMsjCompletadaListener {
        void onRepMsjCompletada();
    }

    public interface OnMotorTTSComplListener {
        void onMotorTTSCompl(Set<Locale> idiomas);
    }

    /**
     * A queued item keeps its kind so text and audio files can be played in the order they were
     * requested.
     */
    private class Mensaje {
        boolean esTexto; // true: mensaje TTS, false: mensaje audio
        String mensaje; // mensaje string en sí o ruta al fichero de audio

        public Mensaje(boolean esMsj, String mens){
            esTexto = esMsj;
            mensaje = mens;
        }
    }

    public ReproductorMensajes(Context terminal){
        contexto = terminal;
        estaHablando = false;
        listaMensajes = new LinkedList<>();
        String motorTTS = Principal.misPreferencias.getMotorTTS();
        paramsTTS = new HashMap<>();
        tts = new TextToSpeech(contexto, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The voice notice is shown only when both helpers return true.
                if (Utilidades.inicializaIdVozTTS(contexto, tts, paramsTTS, Principal.misPreferencias.getVelocidadVoz())) {
                if (Utilidades.noConectada(contexto)) {
                    Utilidades.dialogoAvisoVoz(contexto);
                }
           }
            }
        }, motorTTS);

        repSonido = new MediaPlayer();
        repSonido.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void actualizaMotorTTS(String motorTTS){
        tts = new TextToSpeech(contexto,new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Utilidades.inicializaIdVozTTS(contexto, tts,paramsTTS, Principal.misPreferencias.getVelocidadVoz());
                // setOnMotorTTSCompl must have been called first. The listener receives the
                // languages of the newly created engine.
                listenerTTS.onMotorTTSCompl(tts.getAvailableLanguages());
            }
        },motorTTS);
    }

    public boolean getEstaHablando(){
        return estaHablando;
    }

    /**
     * While something is playing, the request is queued with its kind. Otherwise it is dispatched
     * at once to TTS or to the media player.
     */
    public void habla(boolean esMsj, String mensaje){
        if (estaHablando)   {
            // Hay que hablar, pero el TTS está ocupado, así que encolamos el mensaje para más
            // adelante
            Mensaje msj = new Mensaje(esMsj,mensaje);
            listaMensajes.add(msj);
        } else {
            estaHablando = true;
            if (esMsj)
                hablaTTS(mensaje);
            else
                hablaMedia(mensaje);
        }
    }

    public void hablaTTS(String mensaje){
        String mens = mensaje.toLowerCase();
        if (tts != null && !mens.equals("")) {
            // Añadimos a la cola la petición de hablar el mensaje
            tts.speak(mens, TextToSpeech.QUEUE_ADD, paramsTTS);
            // Al terminar el mensaje hablado se carga el siguiente si existe.
            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    siguienteMensaje(true);
                }
            });
        } else {
            // Mensaje sin sentido o valor tts nulo? Saltamos el mensaje como si ya hubiera
            // terminado de hablar y pasamos al que le sigue.
            siguienteMensaje(true);
        }
    }

    public void hablaMedia(String fichero){
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(fichero);
            // The player keeps its own reference to the descriptor, so the stream can be closed in
            // finally once this returns.
            repSonido.setDataSource(fileInputStream.getFD());
            repSonido.prepare();

            repSonido.start();
            repSonido.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Returning to Idle lets the next hablaMedia() call setDataSource again.
                    mediaPlayer.reset();
                    siguienteMensaje(false);
                }

            });
            repSonido.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer player, int error, int extra) {
                    // Handled here (true), so the completion listener does not advance the queue
                    // again; reset() returns the player to Idle for the next setDataSource.
                    player.reset();
                    siguienteMensaje(false);
                    return true;
                }

            });
        } catch (Exception e){
            // Saltamos el mensaje como si ya hubiera
            // terminado de reproducirse y pasamos al que le sigue, con el reproductor en Idle.
            repSonido.reset();
            siguienteMensaje(false);
        } finally {
            try {
                fileInputStream.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Items are taken in arrival order and dispatched by kind. When the queue is empty, the busy
     * flag is cleared and the listener is notified on the UI thread.
     */
    private void siguienteMensaje(boolean esTTS){
        if (listaMensajes.size() > 0) {
            Mensaje nextMsg = listaMensajes.pollFirst();
            if (nextMsg.esTexto)
                hablaTTS(nextMsg.mensaje);
            else
                hablaMedia(nextMsg.mensaje);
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

    public void setOnRepMsjCompletadaListener(OnRepMsjCompletadaListener listener) {
        this.mOnRepComp = listener;
    }

    public void destroy(){
        if (tts!=null){
            tts.stop();
            tts.shutdown();
        }

        if (repSonido != null)
            repSonido.release();
    }

    public void resetea(){
        estaHablando = false;
        // Empties the queue. tts.stop() discards speech already queued in the engine, and reset()
        // returns the player to Idle.
        listaMensajes.removeAll(listaMensajes);
        tts.stop();
        repSonido.reset();
    }

    public void setOnMotorTTSCompl(OnMotorTTSComplListener listener){
        listenerTTS = listener;
    }

    public TextToSpeech getTTS(){
        return tts;
    }
}

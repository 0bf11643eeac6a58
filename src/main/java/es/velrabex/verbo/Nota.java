package es.velrabex.verbo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.File;
import java.util.ArrayList;

/**
 * Nota formada por copias de los comandos, con sus imágenes copiadas a la carpeta
 * temporal de notas.
 */
public class Nota {

    /** Comandos */
    private ArrayList<ComandoDecir> comandos;

    /**
     * Images are copied to <user>_<indiceNota>_<i>, where i is the source index, so a skipped
     * command leaves a gap in the names. An image already at its target path is not copied again.
     */
    public Nota(int indiceNota, ArrayList<ComandoDecir> nComands) {
        comandos = new ArrayList<>();

        String usuario = Principal.misPreferencias.getArchivoUsuario();
        String rutaRecursos = Utilidades.getPathCarpetaTmpNotas()+Utilidades.getCarpetaRecursos();
        File dirRec = new File(rutaRecursos);
        if (!dirRec.exists())
            dirRec.mkdirs();

        // Copiar cada comando y su imagen a la carpeta de recursos
        for (int i = 0, n = nComands.size(); i < n; i++) {
            try {
                ComandoDecir comand = nComands.get(i);
                ComandoDecir cpy = comand.clone();
                String rutaImagen = comand.getImagenPath();
                File tmpInput = new File(rutaImagen);
                String rutaCopia = rutaRecursos+usuario+"_"+indiceNota+"_"+i;
                File tmpOutput = new File(rutaCopia);

                //Copiar la imagen a <usuario>_<nota>_<i>, i indice del comando
                try {
                    if(!rutaImagen.equals(rutaCopia)) {
                        Utilidades.copy(tmpInput, tmpOutput);
                        cpy.setImagenPath(rutaCopia);
                    }
                } catch (Exception e) {
                    cpy.setImagenPath("");
                    e.printStackTrace();
                }
                comandos.add(cpy);
            }
            catch (Exception e){
                //No se ha podido copiar el comando.
            }
        }
    }

    /**
     * Joins the messages with single spaces. An empty note gives "".
     */
    public String getTextoGlobal() {
        String texto = "";

        for (ComandoDecir cmd : comandos) {
            String mensaje = cmd.getMensaje();

            if (!texto.isEmpty())
                texto += " ";
            texto += mensaje;
        }

        return texto;
    }

    /**
     * A horizontal strip as wide as the images together and as high as the highest. For example,
     * images 100x80, 50x90 and 100x80 give 250x90 with x offsets 0, 100 and 150. One image is
     * returned as is; none gives null.
     */
    public Bitmap getImagenGlobal() {
        int num=0;
        ArrayList<Bitmap> img = new ArrayList<>();

        for (int i = 0; i < comandos.size(); i++) {
            ComandoDecir cmd = comandos.get(i);
            Bitmap imagen = cmd.getImagen();
            if(imagen!=null)
                img.add(imagen);
        }

        num = img.size();

        if(num>1) {
            int ancho = 0, alto = 0;
            for (Bitmap b : img) {
                ancho += b.getWidth();
                alto = Math.max(alto, b.getHeight());
            }
            Bitmap bmOverlay = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmOverlay);
            Paint paint = new Paint();
            int x = 0;
            for(int i = 0; i < num; i++) {
                canvas.drawBitmap(img.get(i), x, 0, paint);
                x += img.get(i).getWidth();
            }
            return bmOverlay;
        }
        else if(num >0) {
            return img.get(0);
        }

        return null;
    }

    /**
     * Returns the note's own list, so changes by the caller alter the note.
     */
    public ArrayList<ComandoDecir> getContenido(){
        return comandos;
    }

    @Override
    public String toString(){
        return getTextoGlobal();
    }
}

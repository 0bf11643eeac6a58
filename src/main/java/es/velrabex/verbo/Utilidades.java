/*
 * Gathers static helpers for an Android app: flow result codes and preference keys, decoding and
 * unzipping packed files onto external storage, zipping folders, bitmap scaling, file copying and
 * deletion, storage path builders, locale and speech voice conversion to and from strings,
 * hashing, input checks and small dialogs. The path builders and the user and speech helpers read
 * shared state held in static members of Principal, chiefly Principal.misPreferencias, so that
 * state must be loaded before they run. unpackCodZip decodes a file into a folder, then passes the
 * decoded file to unpackZip. Progress is reported as 4% after decoding, and the remaining 96% is
 * spread over the zip entries.
 */
package es.velrabex.verbo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utilidades {
	
	//Códigos de error del flujo del programa
	public static int OK = -1;
	/**
	 * The flow codes from OK through ERROR_OTRO are distinct negative values, while PAGO_NECESARIO
	 * and ACTUALIZAR are positive.
	 */
	public static int ERROR_CONEX_INTERNET = -2;
	public static int ERROR_FALTAN_PAR = -3;
	public static int ERROR_MAQUINA = -4;
	public static int ERROR_USUARIO_CONTRAS = -5;
	public static int ERROR_SERVIDOR = -6;
	public static int ERROR_EMAIL_USO = -7;
	public static int ERROR_OTRO = -8;
	public static int PAGO_NECESARIO = 2;
	public static int ACTUALIZAR = 1;
	
	
	public static String usuarioSel = "usuarioSeleccionado";
	public static String ARCH_PREF_LICENCIA = "arch_pref_cuenta";
	public static String ARCH_LISTA_USUARIOS = "pref_list_usuarios\u2022";
	
	public static String versionTableros;
	

	/**
	 * Both this prefix and APP_PATH_SD_CARD_FILES_SYS hold the same folder, so the "system" and
	 * user path builders below resolve to the same directories.
	 */
	private static String APP_PATH_SD_CARD_FILES = "Verbo" + "/";
	private static String APP_PATH_SD_CARD_FILES_SYS = "Verbo" + "/";
	private static String APP_PATH_SD_CARD_PDF_FILES = "Capturas/";
	private static String APP_PATH_SD_CARD_NOTE_FILES = "Notas/";
	/**
	 * EXT_NOTAS includes the leading dot and is appended to file names; EXT_NOTAS_SP holds the
	 * bare extension.
	 */
	public static String EXT_NOTAS = ".vnt";
	public static String EXT_NOTAS_SP = "vnt";
	private static String APP_PATH_SD_CARD_TEMP_FILES = "tmp/";
	private static String APP_CONFIG_FILE_NAME = "board";
	private static String APP_CONFIG_RES_FOLDER = "res/";
	public static String EXT_PNG = ".png";
	public static String NO_NAME = "-";
	public static String extension = "EXT";
	public static String extraArchivoNotas = "notas";
	public static String extraComprobarActs = "comprobarActs";
	public static String extraTablero = "tablero";
	public static String extraIS = "is";
	
	/**
	 * unpackCodZip reports 4 once decoding ends, and unpackZip then reports values that rise
	 * toward 100 as entries are written.
	 */
	public interface OnUnpackCodZipProgressListener {
	    /**
	     * @param percentage porcentaje de progreso
	     */
	    void onUnpakCodZipProgress(int percentage);
	}
	
	
	/**
	 * Sets how many leading bytes codifImg transforms and the size of its first read buffer.
	 */
	private static int BUFFERCODLENGTH;
	 /**
		 * Descifra un archivo comprimido guardándolo en la ruta indicada,
		 * lo extrae en ella y muestra su progreso a través de su listener.
		 * @param fileCod Fichero cifrado que se quiere descifrar
		 * @param ruta la ruta donde debe guardarse la desencriptación
		 * @param progressListener
		 * @throws IOException
		 */
		public static void unpackCodZip(File fileCod, String ruta, OnUnpackCodZipProgressListener progressListener) throws IOException {
			// The decoded copy keeps fileCod's name and is written directly into ruta, so ruta
			// must end with a separator; it is left there after extraction.
			String nombre = ruta + fileCod.getName();
			BufferedInputStream bis = new BufferedInputStream(
	         		 new FileInputStream(fileCod));
		    BufferedOutputStream bos = new BufferedOutputStream(
		            new FileOutputStream(nombre));
		    byte[] buffer = new byte[8192];
		    int read=0;
		    // The key starts at the low 8 bits of the file length and goes up by one for each
		    // byte, wrapping at 256 and carrying across 8192-byte chunks. For example, a length of
		    // 1000 starts the key at 232. Because XOR undoes itself, running the same loop on the
		    // output restores the input.
		    byte clave = (byte)fileCod.length();
		    while ((read = bis.read(buffer, 0, 8192)) != -1) {
		        for (int i=0; i<read; i++) 
		        	buffer[i]= (byte)(buffer[i]^clave++);
		        bos.write(buffer, 0, read);
		    }
		    bis.close();
		    bos.close();
		    if (progressListener != null)
		    	progressListener.onUnpakCodZipProgress(4);
			// Any extraction failure is turned into an IOException whose message is the decoded
			// file's path.
			if (!unpackZip(nombre, ruta, progressListener))
				throw new IOException(nombre);
		}
	

	/**
	 * Extrae un archivo comprimido en la ruta indicada
	 * y muestra su progreso a través de su listener.
	 * @param zipname 
	 * @param ruta la ruta donde debe extraerse el archivo
	 * @param progressListener
	 * @return true si la extracción termina sin errores
	 */
	public static boolean unpackZip(String zipname, String ruta, OnUnpackCodZipProgressListener progressListener)
	{       
	    InputStream is;
	    ZipInputStream zis;
	    try 
	    {
	        String filename;
	        int bytesRead;
	        byte[] buffer = new byte[8192];

	        is = new FileInputStream(zipname);
		    zis = new ZipInputStream(new BufferedInputStream(is));
		    // A separate ZipFile is opened only to count the entries for the progress percentage,
		    // while zis does the actual streaming.
		    ZipFile zipFile = new ZipFile(zipname);
		    int numEntries = zipFile.size();
	        ZipEntry ze;
	        int currentFile = 1;
	        while ((ze = zis.getNextEntry()) != null) 
	        {
	            filename = ze.getName();
	            File nuevo = new File(ruta+filename);
	            // Each entry is checked against the destination before anything is created, so a
	            // name that resolves outside ruta aborts the whole extraction and makes the method
	            // return false.
	            if (!estaDentroDe(new File(ruta), nuevo))
	            	throw new IOException("Entrada fuera de la ruta de destino: " + filename);
	            // Need to create directories if not exists, or
	            // it will generate an Exception...
	            if (ze.isDirectory()) 
	            {
	            	// Directory entries continue before the progress call, so they do not advance
	            	// currentFile.
	            	if (!nuevo.exists())
	            		nuevo.mkdirs();
	            	
	            	continue;
	            }
	            // Parent folders are created here as well, because file entries can arrive without
	            // their directory entries or before them.
	            File parent = nuevo.getParentFile();
	            if (!parent.exists())
	            	parent.mkdirs();
	            
	            // Files that already exist are not overwritten; their data is skipped when
	            // getNextEntry moves on.
	            if (!nuevo.exists())
	            {
		            BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(ruta+filename));
		        
		            while ((bytesRead = zis.read(buffer)) != -1) 
		            {
		                fout.write(buffer, 0, bytesRead);
		            }
		    
	                fout.close();  
	                zis.closeEntry();
	            } 
	            if (progressListener != null)
	            	progressListener.onUnpakCodZipProgress(currentFile*96/numEntries+4);
	            currentFile++;
	        }
	        zis.close();
		    zipFile.close();
	    }
	    catch(IOException e) 
	    {
	    	e.printStackTrace();
	        return false;
	    }
		return true;
	}
	
	/**
	 * Canonical paths resolve ".." and links before the comparison. For example, with base
	 * /sd/Verbo, the entry "../x" becomes /sd/x and is rejected.
	 */
	private static boolean estaDentroDe(File base, File archivo) throws IOException {
		String rutaBase = base.getCanonicalPath();
		String rutaArchivo = archivo.getCanonicalPath();
		if (rutaArchivo.equals(rutaBase))
			return true;
		// The trailing separator stops a sibling such as /sd/VerboX from matching the prefix
		// /sd/Verbo.
		String prefijo = rutaBase.endsWith(File.separator) ? rutaBase : rutaBase + File.separator;
		return rutaArchivo.startsWith(prefijo);
	}
	
	/**
	 * Top-level items are added with an empty path, so entry names are relative to srcFolder and
	 * do not include the folder's own name.
	 */
	public static void zipFolder(String srcFolder, String destZipFile) throws Exception {
		ZipOutputStream zip = null;
		FileOutputStream fileWriter = null;

		fileWriter = new FileOutputStream(destZipFile);
		zip = new ZipOutputStream(fileWriter);

		for(String s:new File(srcFolder).list())
			addFileToZip("", srcFolder+"/"+s, zip);

		zip.flush();
		zip.close();
	}

	/**
	 * Recurses through addFolderToZip to build slash-joined entry names. For example, src/a/b.png
	 * gives the entry "a/b.png". Only files become entries, so empty folders are not stored; each
	 * putNextEntry closes the previous entry.
	 */
	private static void addFileToZip(String path, String srcFile, ZipOutputStream zip) throws Exception {
		File folder = new File(srcFile);
		if (folder.isDirectory())
			addFolderToZip(path, srcFile, zip);
		else 
		{
			byte[] buffer = new byte[1024];
			int len;
			FileInputStream in = new FileInputStream(srcFile);
			if (!path.equals(""))
				path = path+"/";
			zip.putNextEntry(new ZipEntry(path+folder.getName()));
			while ((len = in.read(buffer)) > 0) zip.write(buffer, 0, len);
			in.close();
		}
	}

	/**
	 * Prefixes each child with this folder's name, joined onto any outer path. For example, a
	 * folder c reached with path "a" yields names under "a/c".
	 */
	private static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip) throws Exception {
		File folder = new File(srcFolder);

		for (String fileName : folder.list()) 
		{
			if (path.equals(""))	
			{
			   addFileToZip(folder.getName(), srcFolder + "/" + fileName, zip);
			} 
			else 
			{
			   addFileToZip(path + "/" + folder.getName(), srcFolder + "/" + fileName, zip);
			}
		}
	}
	
	/**
	 * Passes every item listed in dirImg to codifImg, including subfolders.
	 */
	public static void codifDirImg(String dirImg)
	{
		File dir = new File(dirImg);
		File[] listFile = dir.listFiles();
		for (int i = 0; i < listFile.length; i++) {
			codifImg(listFile[i]);
		}
	}
	
	/**
	 * Copies the file to a temporary file in the same folder, then rewrites the original from that
	 * copy. The first block is XORed byte by byte with its index and the rest is copied unchanged,
	 * so running it twice restores the file. Files no longer than the block are left as they are
	 * but still return true. Any exception returns false after the temporary file is removed.
	 */
	public static boolean codifImg(File ficheroImgCod)
	{
		InputStream in;
		OutputStream out;
		byte[] buf = new byte[1024];
		byte[] bufcod = new byte[BUFFERCODLENGTH];
		int len;
		File ftmp = null;
		
		try{
			ftmp = File.createTempFile(".tmp", null, ficheroImgCod.getParentFile());
			String fich = ficheroImgCod.getAbsolutePath();
			Utilidades.copy(ficheroImgCod, ftmp);
			
			if (ftmp.length() > BUFFERCODLENGTH)
			{
				in = new FileInputStream(ftmp);
				out = new FileOutputStream(fich);
				len = in.read(bufcod);
				for (int i = 0; i < BUFFERCODLENGTH; i++) {
					bufcod[i] ^= i;
				}
				out.write(bufcod, 0, len);
				while ((len = in.read(buf)) != -1)
				{
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			}
			ftmp.delete();
			return true;
		}catch (Exception e){
			if (ftmp != null)
				ftmp.delete();
			return false;
		}
	}
	
	/**
	 * With mantieneAspecto, the smaller ratio is used, so the whole image fits the box and may be
	 * enlarged: 200x100 into 100x100 gives 0.5, so 100x50. Otherwise the larger ratio, capped at
	 * 1, covers the box without ever enlarging: 400x200 into 100x100 gives 0.5, so 200x100.
	 */
	public static Bitmap escalaBitmap(Bitmap bitmap,int maxImageSizeX,int maxImageSizeY, boolean mantieneAspecto){
	    
	    int originalWidth = bitmap.getWidth();
	    int originalHeight = bitmap.getHeight();
	    float ratioY = maxImageSizeY / (float) originalHeight;
	    float ratioX = maxImageSizeX / (float) originalWidth;
	    if (mantieneAspecto){
	    	ratioY = (ratioY < ratioX) ? ratioY: ratioX;
	    	ratioX = ratioY;
	    } else{
	    	ratioY = (ratioY > ratioX) ? ratioY: ratioX;
	    	ratioY = Math.min(ratioY,1);
	    	ratioX = ratioY;
	    }
	    
	    int newWidth = (int)(originalWidth * ratioX);
	    int newHeight = (int)(originalHeight * ratioY);

	    Bitmap nBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	    // When a new bitmap is created, the input is recycled, so callers must not use the bitmap
	    // they passed in afterwards.
	    if (bitmap != nBitmap) bitmap.recycle();

	    return nBitmap;
	}
	
	/**
	 * Decodes at full size, then reads the dimensions the decoder filled into the options, and
	 * applies the same ratio rules as the Bitmap overload. Returns null when the file cannot be
	 * decoded.
	 */
	public static Bitmap escalaBitmap(String nombreArchivo, int maxImageSizeX,int maxImageSizeY, boolean mantieneAspecto){
	    Bitmap bitmap = null;
	    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	    bitmapOptions.inJustDecodeBounds = false;
		bitmapOptions.inSampleSize = 1;
	    bitmap = BitmapFactory.decodeFile(nombreArchivo, bitmapOptions);
	    if (bitmap == null) return null;
	    
	    int originalWidth = bitmapOptions.outWidth;
	    int originalHeight = bitmapOptions.outHeight;

	    float ratioY = maxImageSizeY / (float) originalHeight;
	    float ratioX = maxImageSizeX / (float) originalWidth;	    
	    if (mantieneAspecto){
	    	ratioY = (ratioY < ratioX) ? ratioY: ratioX;
	    	ratioX = ratioY;
	    } else{
	    	ratioY = (ratioY > ratioX) ? ratioY: ratioX;
	    	ratioY = Math.min(ratioY,1);
	    	ratioX = ratioY;
	    }
	    
	    int newWidth = (int)(originalWidth * ratioX);
	    int newHeight = (int)(originalHeight * ratioY);

	    Bitmap nBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	    if (bitmap != nBitmap) bitmap.recycle();

	    return nBitmap;
	} 
	
	/**
	 * First step of a two-call split: it decodes at full size and fills bmOptions.outWidth and
	 * outHeight, which escalaBitmapSeg then reads. The same options object must be passed to both
	 * calls, in that order.
	 */
	public static Bitmap escalaBitmapPrim(String nombreArchivo, BitmapFactory.Options bmOptions){
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = 1;
		return BitmapFactory.decodeFile(nombreArchivo, bmOptions);
	}
	
	/**
	 * Scales using the dimensions stored in bmOptions by escalaBitmapPrim, with the same fit or
	 * cover rules as escalaBitmap, and recycles bitmapOld when a new bitmap is produced.
	 */
	public static Bitmap escalaBitmapSeg(Bitmap bitmapOld, BitmapFactory.Options bmOptions,  int maxImageSizeX,int maxImageSizeY, boolean mantieneAspecto){
		if (bitmapOld == null) return null;
		
		int originalWidth = bmOptions.outWidth;
	    int originalHeight = bmOptions.outHeight;

	    float ratioY = maxImageSizeY / (float) originalHeight;
	    float ratioX = maxImageSizeX / (float) originalWidth;	    
	    if (mantieneAspecto){
	    	ratioY = (ratioY < ratioX) ? ratioY: ratioX;
	    	ratioX = ratioY;
	    } else{
	    	ratioY = (ratioY > ratioX) ? ratioY: ratioX;
	    	ratioY = Math.min(ratioY,1);
	    	ratioX = ratioY;
	    }
	    
	    int newWidth = (int)(originalWidth * ratioX);
	    int newHeight = (int)(originalHeight * ratioY);

	    Bitmap nBitmap = Bitmap.createScaledBitmap(bitmapOld, newWidth, newHeight, true);
	    if (bitmapOld != nBitmap) bitmapOld.recycle();

	    return nBitmap;
	}

	/**
	 * Here the ratios are source over target, the inverse of the other scalers, and the larger one
	 * is chosen so the result fits inside the target. For example, 1000x500 into 300x300 gives
	 * 3.33, so inSampleSize is 3, which the decoder may round down to a power of two.
	 */
	public static Bitmap escalaBitmap2(String path, int targetW, int targetH, boolean inside) {
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// In this bounds-only pass decodeFile returns no bitmap; it only fills outWidth and
		// outHeight.
		bmOptions.inJustDecodeBounds = true; // Read only the bounds
		Bitmap b = BitmapFactory.decodeFile(path, bmOptions);
		float photoW = bmOptions.outWidth;
		float photoH = bmOptions.outHeight;
		
		// Determine how much to scale down the image
		float ratioY = photoH / targetH;
		float ratioX = photoW / targetW;
		
		if (ratioX > ratioY){
			ratioY = ratioX;
		}
		// Without inside, the sample size is kept at 1 or more. With inside, a ratio below 1
		// truncates to 0, which the decoder treats as no subsampling.
		if (!inside){
			ratioY = (ratioY < 1) ? 1: ratioY;
		}
		// Decode bitmap with inSampleSize set
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = (int) ratioY;
		b = BitmapFactory.decodeFile(path, bmOptions);
		
		return b;
	}

	/**
	 * Truncates and overwrites dst if it exists.
	 */
	public static void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	
	/**
	* Delete all files (not subdirectories) in the specified directory
	* and then the directory itself.
	*/
	public static boolean borraArchivos(File f)  {
		// Deletes only the plain files directly in f, so any subfolder makes the final delete fail
		// and the method return false. If f exists but cannot be listed, for example because it is
		// a plain file, the method returns true without deleting anything.
		boolean encontrados = true;
		if(f.exists())     {
			File[] lista_ficheros = f.listFiles();
			if (lista_ficheros == null)
				return true;
			for(int i=0; i < lista_ficheros.length;i++)  {
				if(!lista_ficheros[i].isDirectory())        {
					lista_ficheros[i].delete();
				} 
			}
		}
		return encontrados && f.delete();
	}
	
	/**
	 * Elimina un directorio no vacío
	 * 
	 * @param f
	 *    el directorio a eliminar
	 * @return
	 *    true : si eliminacion fue exitosa,
	 *    false : si no pudo eliminar
	 */
	public static boolean borraDirectorio(File f)  {
		// Recurses into subfolders before deleting f. The result reflects only the final delete of
		// f, and an unlistable f returns true untouched.
		boolean encontrados = true;
		if(f.exists())     {
			File[] lista_ficheros = f.listFiles();
			if (lista_ficheros == null)
				return true;
			for(int i=0; i < lista_ficheros.length;i++)  {
				if(lista_ficheros[i].isDirectory())        {
					borraDirectorio(lista_ficheros[i]);
				} else  {
					
					lista_ficheros[i].delete();
				}
			}
		}
		return encontrados && f.delete();
	}
	/**
	 * Delete a file, or a directory with all its contents.
	 * 
	 * @param fileOrDirectory
	 *    file or directory to delete
	 */
	public static void deleteRecursive(File fileOrDirectory)    {
		// Depth-first: children are removed before their folder, since a non-empty folder cannot
		// be deleted; individual delete results are ignored.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		fileOrDirectory.delete();
		
	}
	
	/**
	 * On API 21 and later the string is parsed as a language tag. Earlier versions split on '-' or
	 * '_' and take language and country, ignoring any further tokens. A string with no country,
	 * such as "es", ends up with a null country, which the Locale constructor rejects, so null is
	 * returned.
	 */
	public static Locale localeFromString(String locale) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			return Locale.forLanguageTag(locale);
		} else{
			StringTokenizer tokens = new StringTokenizer(locale, "-_");
			String pais = null, lang = null;
			if (tokens.hasMoreTokens())
				lang = (String) tokens.nextElement();
			if (tokens.hasMoreTokens())
				pais = (String) tokens.nextElement();
			try {
				return new Locale(lang, pais);
			} catch (Exception e) {
				return null;
			}
		}
	}
	

	/**
	 * Gives "es-ES" on API 21 and later and "es_ES" before; localeFromString accepts both
	 * separators on older versions.
	 */
	public static String localeToString(Locale locale){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			return locale.toLanguageTag();
		} else{
			return locale.toString();
		}
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset and hex-encodes them with two
	 * lowercase digits per byte. For example, byte 0x0A becomes "0a", giving 32 characters in
	 * total. Returns "" if MD5 is unavailable.
	 */
	public static String md5(final String s) {
		final String MD5 = "MD5";
		try {
		    MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
		    digest.update(s.getBytes());
		    byte messageDigest[] = digest.digest();

		    // Create Hex String
		    StringBuilder hexString = new StringBuilder();
    		int len = messageDigest.length;
        	for (int i = 0; i < len; i++) {
		        String h = Integer.toHexString(0xFF & messageDigest[i]);
		        while (h.length() < 2)
		            h = "0" + h;
		        hexString.append(h);
		    }
		    return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Wraps s between two fixed strings before hashing, so equal inputs always give equal hashes.
	 */
	public static String md5Salt(String s){
		final String clave = "k98+k43";
		final String pimienta = "w)(mcl";
		
		return md5(clave + s + pimienta);
		
	}
	
	public static boolean esEmailValido (String correo){
		final Pattern EMAIL_ADDRESS_PATTERN  
	                = Pattern.compile(
	                	"^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE
	                    );
		final Matcher matcher
		         = EMAIL_ADDRESS_PATTERN.matcher(correo);
		return matcher.matches();
	}
	

	/**
	 * Cuadro de diálogo para confirmar la salida
	 */
	public static void dialogoSalir (Context context, DialogInterface.OnClickListener noLis, DialogInterface.OnClickListener siLis){
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(R.string.salir);
		adb
		.setMessage(R.string.seguro_que_desea_salir)
		.setNegativeButton(R.string.cancelar, noLis)
		.setPositiveButton(R.string.aceptar, siLis);
		adb.setCancelable(false);
		AlertDialog alert = adb.create();
		alert.show();
	}	
	

	/**
	 * Devuelve la ruta de la carpeta de las notas del sistema 
	 */
	public static String getPathCarpetaNotasSis() {
		// Ends with "/" so file names can be appended directly; it equals getPathCarpetaNotas
		// because both folder prefixes hold the same value.
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + APP_PATH_SD_CARD_FILES_SYS + APP_PATH_SD_CARD_NOTE_FILES;
	}
	
	/**
	 * Ruta del archivo interno de las notas del sistema del usuario
	 * @return
	 */
	public static String getPathArchivoNotasSis(){
		// The file is named after the current user file from the preferences, plus EXT_NOTAS.
		return Utilidades.getPathCarpetaNotasSis() 
				+ Principal.misPreferencias.getArchivoUsuario() + Utilidades.EXT_NOTAS;
		
	}
	

	/**
	 * Devuelve la ruta del directorio destinado al almacenamiento de las imágenes de las capturas
	 * específicas a cada usuario y tablero abierto
	 */
	public static String getPathCarpetaCapturas() {
		// The path depends on the loaded user and the board currently open in Principal, and ends
		// with "/".
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + APP_PATH_SD_CARD_FILES + APP_PATH_SD_CARD_PDF_FILES + Principal.misPreferencias.getArchivoUsuario() + "/" + Principal.getNombreTableroAbierto() + "/";
	}
	
	/**
	 * Devuelve la ruta de la carpeta de las notas
	 */
	public static String getPathCarpetaNotas() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + APP_PATH_SD_CARD_FILES + APP_PATH_SD_CARD_NOTE_FILES;
	}
	
	/**
	 * Devuelve la ruta del directorio destinado al almacenamiento archivos
	 * temporales
	 */
	public static String getPathCarpetaTmpTablero() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + APP_PATH_SD_CARD_FILES_SYS + APP_PATH_SD_CARD_TEMP_FILES;
	}
	

	/**
	 * Devuelve la ruta del directorio destinado al almacenamiento archivos
	 * temporales de las notas
	 */
	public static String getPathCarpetaTmpNotas() {
		// A notes folder placed inside the temporary folder.
		return getPathCarpetaTmpTablero() + APP_PATH_SD_CARD_NOTE_FILES;
	}
	
	/** 
	 * Devuelve una ruta temporal para importar notas, formada por el usuario y la fecha actual
	 */
	public static String getPathCarpetaTmpImportNotas() {
		// Appends a timestamp to the user name, from a two-digit year down to seconds plus the
		// zone offset, so two calls within the same second yield the same folder.
		Format formatter = new SimpleDateFormat("yyMMddHHmmssZ");
		String nombre = Principal.misPreferencias.getArchivoUsuario() + formatter.format(new Date());
		return getPathCarpetaTmpTablero() + nombre + "/";
	}

	
	/**
	 * Returns the path name of the file which stores config data for a user
	 * board
	 */
	public static String getNombreConfigTablero() {
		// Returns the same name as getNombreConfigNotas.
		return APP_CONFIG_FILE_NAME;
	}

	/**
	 * Returns the path name of the file which stores note data for the user
	 * board
	 */
	public static String getNombreConfigNotas() {
		return APP_CONFIG_FILE_NAME;
	}
	
	/**
	 * Returns the path name of the folder which stores config resources for a
	 * user board
	 */
	public static String getCarpetaRecursos() {	
		return APP_CONFIG_RES_FOLDER;
	}
	
	/**
	 * Links the fields so that typing one character moves focus to the next field and clearing a
	 * field moves it back. For example, with 4 fields, typing in field 0 focuses field 1 and
	 * emptying field 2 focuses field 1. Text of two or more characters, such as a paste, moves
	 * nothing, and there is no move past either end.
	 */
	public static void setListenerEditText (final EditText[] etContras){
		final int fin  = etContras.length;
		for(int i = 0; i < fin; i++){
			final int j = i;
			etContras[i].addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				      if (s.length() == 1){
				    	  if ( j + 1 < fin)
				    		  etContras[j+1].requestFocus();
				    	  
				      } else if (s.length() == 0){
				    	  if ( j > 0)
				    		  etContras[j - 1].requestFocus();
				      }				
				}
			});
		}
	}
	
	/**
	 * The user file name must be set before its preferences are loaded, because the later steps
	 * read the loaded values. The selected user is stored in the default preferences, then
	 * scanning, voice rate, pitch and music folder are refreshed, and the notes are cleared and
	 * reloaded for that user.
	 */
	public static void cargaUsuario(Context context, String nombre){
		Principal.misPreferencias.setArchivoUsuario(nombre);
		Principal.misPreferencias.cargaArchivoPreferencias(context, nombre);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove(context.getString(R.string.pref_usuario_selec));
		edit.putString(context.getString(R.string.pref_usuario_selec),nombre);
		edit.commit();
		Principal.getBarrido().refrescaBarrido();
		Principal.setVelocidadVoz(Principal.misPreferencias.getVelocidadVoz());
		Principal.setTonoVoz(Principal.misPreferencias.getTonoVoz());
		Principal.repMusica.setCarpetaMusica(Principal.misPreferencias.getNomCarpetaMusica());
		Principal.borraTodasNotasUsuario();
		Principal.cargaNotasUsuario(context);
		ListaArchivosNotas.getInstance(context).actualizaNotas();
	}
	
	public static boolean existeUsuario(Context context, String usuario){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		// The stored set is copied before the lookup, and a missing key yields an empty set, so
		// the method returns false.
		Set<String> listUsuarios = prefs.getStringSet(context.getString(R.string.lista_usuarios), new HashSet<String>());
		if (new HashSet<String>(listUsuarios).contains(usuario)){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Normalises backslashes to "/" and, when rutaRelativa is set, resolves rutaImg against path.
	 * A "./" prefix is joined onto path. Otherwise, each "../" moves one folder up from path and
	 * is stripped from the text: path "/x/y" with "../a.png" gives "/x/./a.png", and "a.png" gives
	 * "/x/y/a.png". Climbing above the root stops and returns the remaining text unresolved.
	 */
	public static String calculaRuta (String rutaImg, String path, boolean rutaRelativa){
		String resul = rutaImg.replace("\\","/");
		
		if (rutaRelativa){
			File fPadre = new File(path);
			int p;

			if ((resul != null) && (resul.length() > 2) && (resul.charAt(0) == '.') && (resul.charAt(1) == '/'))
				resul = path + "/" + resul.substring(1);
			else{
				while( (p = resul.indexOf("../")) != -1 ){
					fPadre = fPadre.getParentFile();
					if (fPadre == null){
						break;
					}else{
						resul = resul.substring(p + 1);
					}
				}
				if ( fPadre != null)
					resul = fPadre + "/" + resul;
			}
		}
		return resul;
	}
	
	/**
	 * The apostrophe also counts, so words like contractions stay whole.
	 */
	public static boolean esAlfaNum(char c){
		return (Character.isLetterOrDigit(c) || c == '\'');
	}
	
	/**
	 * Convierte un String en una voz
	 * @param voz String a convertir
	 * @return Objeto Voz creado a partir de un String
	 */
	public static Voice stringToVoice(String voz){
		// Expects "name:tag:quality:latency:network:features", with features separated by ';'. The
		// -1 limit keeps a trailing empty features field, so index 5 exists, and the resulting ""
		// is removed from the set. Any missing field or unparsable number, or a null input,
		// returns null.
		try {
			String[] split = voz.split(":", -1);
			Locale idioma = Locale.forLanguageTag(split[1]);
			int vCalidad = Integer.parseInt(split[2]);
			int vDemora = Integer.parseInt(split[3]);
			boolean vReqConexion = Boolean.parseBoolean(split[4]);
			HashSet<String> caracteristicas = new HashSet<String>();
			Collections.addAll(caracteristicas, split[5].split(";"));
			caracteristicas.remove("");
			return new Voice(split[0], idioma, vCalidad, vDemora, vReqConexion, caracteristicas);
		} catch (Exception e) {
			return null;
		}
		
	}

	/**
	 * Convierte una voz en un String
	 * @param voz Voz a convertir
	 * @return String que representa la voz
	 */
	public static String voiceToString(Voice voz){
		// Produces the format stringToVoice reads, always ending the fifth field with ':' even
		// with no features. The round trip holds only when the name and features contain no ':'. A
		// null voice yields "".
		if (voz != null){
			String resul = "";
			String idioma = localeToString(voz.getLocale());
			resul = voz.getName() + ":" +  idioma + ":" + voz.getQuality() + ":" + voz.getLatency() + ":" + voz.isNetworkConnectionRequired() + ":";
			List<String> caracteristicas = new ArrayList<String> (voz.getFeatures());
			final int len = caracteristicas.size();
			for(int i = 0; i < len; i++){
				String aux = caracteristicas.get(i);
				if( i < len-1){
					aux += ";";
				}
				resul += aux;
			}
			return resul;
		}
		return "";
	}
	
	/**
	 * Counts non-overlapping matches, resuming after each hit. For example, "aaaa" with "aa" gives
	 * 2.
	 */
	public static int frecSubstr(String str, String bus){
		int resul = 0;
		int pos = 0;
		while(pos != -1){
			pos = str.indexOf(bus, pos);
			if (pos != -1){
				resul++;
				pos += bus.length();
			}
		}
		return resul;
	}
	
	public static boolean compruebaIpValida(String ip){
		if (ip.length() > 0){
			try {
				String[] octetos = ip.split("\\.");
				if (octetos.length == 4){
					for (int i = 0; i < octetos.length; i++) {
						int octeto = Integer.parseInt(octetos[i]); 
						if ((octeto < 0) || (octeto > 255)) return false; 
					}
					return true;
				} else{
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		else return false;
	}

	/**
	 * Crea un cliente para conectarse con el servidor
	 */
	public static HttpClient creaClienteHttp() {
		// When the preferences enable a proxy, its IP and port are set as the client's default
		// route.
		HttpClient cliente = new DefaultHttpClient();
		/* Proxy settings */
		if (Principal.misPreferencias.getUsaProxy()){
			HttpHost proxy = new HttpHost(Principal.misPreferencias.getIp(), Principal.misPreferencias.getPuerto());
			cliente.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		return cliente;
	}
	
	/**
	 * Inicializa la voz o el idioma para el objeto TextToSpeech pasado por argumentos
	 */
	@SuppressWarnings("deprecation")
	public static boolean inicializaIdVozTTS (Context context, TextToSpeech tts, HashMap<String, String> paramTTS, float velocidadVoz){
		boolean resul = false;
		if (tts != null){
			String idioma = Principal.misPreferencias.getIdiomaTTS();
			String sVoz = Principal.misPreferencias.getVozTTS();
			// The stored language is used when it is non-empty and either not "und" (undetermined)
			// or there is no stored voice. For example, "und" with a stored voice goes to the
			// voice branch, while "und" with no voice is applied as a language.
			if ((idioma != null) && (!idioma.equals("")) && ((!idioma.equals("und")) || ((sVoz == null) || (sVoz.equals(""))))){
				resul = Principal.misPreferencias.setIdiomaTTS(tts,idioma);
			} else{
				Voice voz = stringToVoice(sVoz);
				// If the stored voice cannot be parsed, for example because it is null, the engine
				// is reset to the default package instead, and the method returns false.
				if ((voz != null) && (!sVoz.equals(""))){
					resul = Principal.misPreferencias.setVozTTS(tts, voz);
				} else{
					tts.setEngineByPackageName(Principal.misPreferencias.getMotorTTSDefecto());
				}
			}
			// Applied whenever tts is non-null, whichever branch ran; paramTTS must not be null.
			paramTTS.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "actual");
			tts.setSpeechRate(velocidadVoz);
			tts.setPitch(Principal.misPreferencias.getTonoVoz());
		}
		return resul;
	}
	
	/**
	 * Returns true when there is no active network or it is not connected.
	 */
	public static boolean noConectada(Context context){
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		return !((networkInfo != null) && (networkInfo.isConnected()));
	}
	
	public static void dialogoAvisoVoz(Context context){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final View view = View.inflate(context, R.layout.dialog_voces, null);
		builder.setView(view);
		final AlertDialog dialogoVoz = builder.create();
		// Not cancellable, so only the accept button closes it.
		dialogoVoz.setCancelable(false);
		Button bt_aceptarVoz = view.findViewById(R.id.bt_aceptar);
		bt_aceptarVoz.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogoVoz.cancel();
			}
		});
		dialogoVoz.show();
	}
	
	/**
	 * The default engine is the fixed package name returned by getMotorTTSGoogle.
	 */
	public static String getMotorTTSDefecto(Context context){
		return Utilidades.getMotorTTSGoogle(context);
	}

	public static String getMotorTTSGoogle(Context context){
		return "com.google.android.tts";
	}
	
}

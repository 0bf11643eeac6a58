/*
 * Computes a file's MD5 digest as 32 lowercase hex digits and compares it with an expected value.
 * checkMD5 rejects an empty expected value or a null file, then compares ignoring case. Both
 * calculateMD5 overloads return an empty string on any failure. That string never matches, because
 * the expected value has already been checked to be non-empty.
 */
package es.velrabex.verbo;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/*
	 * Funciones para comprobar si una descarga es correcta con el codigo MD5 que se la
	 * ha pasado al cliente.
	 */

	private static final String TAG = "MD5";

	public static boolean checkMD5(String md5, File updateFile) {
        if (TextUtils.isEmpty(md5) || updateFile == null) {
            return false;
        }
        
        String calculatedDigest = calculateMD5(updateFile);
        
        if (calculatedDigest == null) {
            return false;
        }

        return calculatedDigest.equalsIgnoreCase(md5);
    }

    public static String calculateMD5(File updateFile) {
        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            return "";
        }
        return calculateMD5(is);
    }
    
    public static String calculateMD5(InputStream is) {

        MessageDigest digest = null;
        
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // The sign argument 1 makes the digest a positive number. BigInteger drops leading
            // zeros, so a digest starting with byte 0x0a prints 31 digits, and the format call
            // pads it back to 32 with zeros.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            is.close();
          //Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            try {
				is.close();
			} catch (IOException e1) {
			}
            return "";
        }
        
    }
}

/*
 * Checks the local rules that Login's jobs rest on. A licence file whose key does not belong to
 * this device fails the check, and the listener reports the result. The utilities tested here
 * count licence entries in a server reply, turn a password into MD5 hex, and validate e-mail
 * addresses.
 */
package es.velrabex.verbo;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules Login's jobs rest on: the licence key compared on the device, and what the app reads from or sends to the server. */
@RunWith(AppTestRunner.class)
public class LicenciaTest {
	@Test
	public void unaClaveQueNoEsLaDeEstaMaquinaNoPasa() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The licence file is written in the app's private storage before the check reads it.
		try (FileOutputStream f = c.openFileOutput("archLicencia", Context.MODE_PRIVATE)) {
			f.write("0123456789ABCDEF0123456789ABCDEF".getBytes());
		}
		// A one-element array lets the anonymous listener store the result. If the listener is
		// never called, the value stays null and the assertion fails too.
		Boolean[] valida = new Boolean[1];
		Licencia licencia = new Licencia();
		licencia.setOnLicenciaCompletadaListener(new Licencia.OnLicenciaCompletadaListener() {
			@Override
			public void onLicenciaCompletada(boolean exito) {
				valida[0] = exito;
			}

			@Override
			public void onLicenciaCompletada(boolean exito, boolean cambioPeriodoEval) {
				valida[0] = exito;
			}
		});
		licencia.compruebaLicencia(c);
		// The check has reported by the time compruebaLicencia returns; both listener methods
		// store into the same slot.
		assertEquals(Boolean.FALSE, valida[0]);
	}

	@Test
	public void cuentaLasLicenciasAndroidDeLaLista() {
		// Counts occurrences of the substring: two of the three entries are android.
		assertEquals(2, Utilidades.frecSubstr("<licence>android</licence><licence>ios</licence><licence>android</licence>", "android"));
		assertEquals(0, Utilidades.frecSubstr("\n", "android"));
	}

	@Test
	public void laContrasSeEnviaComoMd5EnHexadecimal() {
		// The well-known MD5 of "abc", in lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utilidades.md5("abc"));
	}

	@Test
	public void elFormularioSoloAceptaCorreosValidos() {
		assertTrue(Utilidades.esEmailValido("ana.ruiz@correo.es"));
		// An address without a dot in its domain fails, and so does one with a space and no '@'.
		assertFalse(Utilidades.esEmailValido("ana@correo"));
		assertFalse(Utilidades.esEmailValido("ana correo.es"));
	}
}

/*
 * Feeds ArchivoIni an in-memory INI text and checks what its getters return: sections, trimmed
 * keys and values, escapes, typed values and colours, defaults for missing sections or keys, and
 * an error for a malformed number.
 */
package es.velrabex.verbo;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ArchivoIniTest {
	private static ArchivoIni ini(String texto) {
		return new ArchivoIni(new BufferedReader(new StringReader(texto)));
	}

	@Test
	public void leeValoresColoresYEscapes() {
		// The line before any section does not make a section. " n_pages = 3 " is trimmed to 3,
		// and "name=a=b" splits only at its first '=' so the value is "a=b". The escapes \s and \n
		// become a space and a newline. "TRUE" reads as true, and the colour written RRGGBBAA
		// comes back as the int 0x80FF0000, with the alpha moved to the front.
		ArchivoIni a = ini("sin=seccion\n[Board]\n n_pages = 3 \nname=a=b\ntexto=hola\\smundo\\nfin\nlocked=TRUE\nrest=1.5\n"
				+ "[Page1]\nbg_color=FF000080\nn_pages=x\n");
		assertTrue(a.isSeccion("Board"));
		assertFalse(a.isSeccion("sin"));
		assertEquals(3, a.getInt("Board", "n_pages", 1));
		assertEquals("a=b", a.getString("Board", "name", ""));
		assertEquals("hola mundo\nfin", a.getString("Board", "texto", ""));
		assertTrue(a.getBoolean("Board", "locked", false));
		assertEquals(1.5f, a.getFloat("Board", "rest", 0f), 0f);
		assertEquals(0x80FF0000, a.getColor("Page1", "bg_color", 0));
		// Page2 does not exist, so the default 7 comes back; Page1's "n_pages=x" is never parsed
		// here.
		assertEquals(7, a.getInt("Page2", "n_pages", 7));
		assertEquals("d", a.getString("Board", "falta", "d"));
	}

	/**
	 * A value that is not a number throws rather than falling back to the default.
	 */
	@Test(expected = NumberFormatException.class)
	public void numeroMalFormadoLanzaError() {
		ini("[Page1]\nn_rows=dos\n").getInt("Page1", "n_rows", 1);
	}
}

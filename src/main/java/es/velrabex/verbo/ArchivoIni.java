/*
 * Parses INI-style text into a two-level map of section name to key to value, and answers typed
 * lookups that fall back to a caller's default. Both constructors feed a reader to cargaBuffer,
 * which closes it when done. A line matching the bracket pattern sets the current section, and
 * later key=value lines go into that section's map. Key=value lines before any header are ignored,
 * and a read error stops parsing but keeps what was stored.
 */
package es.velrabex.verbo;

import android.graphics.Color;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArchivoIni
{
	/**
	 * Surrounding whitespace is allowed and the captured name is trimmed, so "  [Colores] " gives
	 * section "Colores".
	 */
	public static Pattern patronSeccion = Pattern.compile("\\s*\\[([^]]*)\\]\\s*");
	/**
	 * The key is everything before the first '=' and the value everything after it, so "a=b=c"
	 * gives key "a" and value "b=c".
	 */
	public static Pattern patronClaveValor = Pattern.compile("\\s*([^=]*)=(.*)");

	/**
	 * A repeated key overwrites the earlier value, and a repeated section header adds to the same
	 * inner map.
	 */
	private Map<String, Map<String, String>> entradas = new HashMap<String, Map<String, String>>();

	public ArchivoIni(BufferedReader br) {
		cargaBuffer(br);
	}

	public ArchivoIni(String nombreArchConf) {
		BufferedReader br = null;
		try {
			File archivo = new File(nombreArchConf);
			br = new BufferedReader(
					new InputStreamReader(
							new FileInputStream(archivo)));
			cargaBuffer(br);
			// The return skips the close below, since cargaBuffer closes the reader itself; if
			// opening failed, br is null and that close throws and is swallowed.
			return;
		}
		catch (Exception e)
		{}
		try { br.close(); }
		catch (Exception e) {}
	}

	public void cargaBuffer(BufferedReader br)
	{
		String line;
		String section = null;
		try
		{
			while ((line = br.readLine()) != null)
			{
				Matcher m = patronSeccion.matcher(line);
				if (m.matches())
					section = m.group(1).trim();
				else if (section != null)
				{
					m = patronClaveValor.matcher(line);
					if (m.matches())
					{
						String key = m.group(1).trim();
						String valor = m.group(2).trim();
						// These are literal replacements, so a stored "a\sb" reads back as "a b".
						valor = valor.replace("\\s", " ");
						valor = valor.replace("\\t", "\t");
						valor = valor.replace("\\n", "\n");

						Map<String, String> valores = entradas.get(section);
						if (valores == null)
						{
							valores = new HashMap<String, String>();
							entradas.put(section, valores);
						}
						valores.put(key, valor);
					}
				}
			}
			br.close();
		}
		catch (Exception e)
		{
			try
			{
				br.close();
			}
			catch (Exception e2)
			{}
		}
	}

	public boolean isSeccion(String seccion) {
		return entradas.containsKey(seccion);
	}

	public String getString(String seccion, String clave, String valorDefecto) {
		Map<String, String> entradasSeccion = entradas.get(seccion);
		if (entradasSeccion == null || entradasSeccion.get(clave) == null)
			return valorDefecto;
		return entradasSeccion.get(clave);
	}

	public int getInt(String seccion, String clave, int valorDefecto) {
		Map<String, String> entradasSeccion = entradas.get(seccion);
		if (entradasSeccion == null || entradasSeccion.get(clave) == null)
			return valorDefecto;
		// A value that isn't a decimal integer makes parseInt throw to the caller.
		return Integer.parseInt(entradasSeccion.get(clave));
	}

	// el valor se guarda como RRGGBBAA y se convierte a #AARRGGBB
	public int getColor(String section, String clave, int valorDefecto)
	{
		Map<String, String> entradasSeccion = entradas.get(section);
		if (entradasSeccion == null || entradasSeccion.get(clave) == null)
			return valorDefecto;
		String valorHex = entradasSeccion.get(clave);
		// Moves the last two characters to the front, so "11223344" becomes "#44112233"; the value
		// needs at least eight characters.
		valorHex = "#" + valorHex.substring(6,8) + valorHex.substring(0,6);
		return Color.parseColor(valorHex);
	}

	public float getFloat(String section, String clave, float valorDefecto) {
		Map<String, String> entradasSeccion = entradas.get(section);
		if (entradasSeccion == null || entradasSeccion.get(clave) == null)
			return valorDefecto;
		return Float.parseFloat(entradasSeccion.get(clave));
	}

	public boolean getBoolean(String section, String clave, boolean valorDefecto)
	{
		Map<String, String> entradasSeccion = entradas.get(section);
		if (entradasSeccion == null || entradasSeccion.get(clave) == null)
			return valorDefecto;
		// parseBoolean gives true only for "true" in any letter case, and false for anything else.
		return Boolean.parseBoolean(entradasSeccion.get(clave));
	}

	private void cargaClaveValor(String line, String section, Matcher m)
	{
		m = patronClaveValor.matcher(line);
		if (m.matches())
		{
			String key = m.group(1).trim();
			String valor = m.group(2).trim();
			valor = valor.replace("\\s", " ");
			valor = valor.replace("\\t", "\t");
			valor = valor.replace("\\n", "\n");

			Map<String, String> valores = entradas.get(section);
			if (valores == null)
			{
				valores = new HashMap<String, String>();
				entradas.put(section, valores);
			}
			valores.put(key, valor);
		}
	}
}

/*
 * Checks Spanish conjugation. Conjugacion.conjuga is static, but its result follows the person,
 * number and tense last set on a Conjugacion instance, so each test builds one and changes it
 * through setters before calling conjuga. It also checks how board keywords map to the grammar
 * enums.
 */
package es.velrabex.verbo;

import static org.junit.Assert.*;

import org.junit.Test;

import es.velrabex.verbo.Conjugacion.CatGram;
import es.velrabex.verbo.Conjugacion.IdiomaCelda;
import es.velrabex.verbo.Conjugacion.NumGram;
import es.velrabex.verbo.Conjugacion.PersGram;
import es.velrabex.verbo.Conjugacion.TiempoGram;

public class ConjugacionTest {
	// The six present forms, set through the instance as the callers do
	private static String presente(String verbo) {
		// The constructor sets the state that conjuga reads; its first argument is null here.
		Conjugacion c = new Conjugacion(null, PersGram.PRIMERA, NumGram.SINGULAR, TiempoGram.INDICATIVO_PRESENTE_SIMPLE);
		String formas = "";
		// Number is the outer loop and person the inner, so the forms come out first, second and
		// third singular, then the same three in the plural.
		for (NumGram n : NumGram.values())
			for (PersGram p : PersGram.values()) {
				c.setPersonaGram(p);
				c.setNumeroGram(n);
				formas += " " + Conjugacion.conjuga(verbo, IdiomaCelda.ES);
			}
		return formas.trim();
	}

	@Test
	public void presenteRegularEIrregular() {
		assertEquals("hablo hablas habla hablamos habláis hablan", presente("hablar"));
		assertEquals("como comes come comemos coméis comen", presente("comer"));
		assertEquals("vivo vives vive vivimos vivís viven", presente("vivir"));
		assertEquals("quiero quieres quiere queremos queréis quieren", presente("querer"));
	}

	@Test
	public void vuelveComoSeDa() {
		// In the infinitive the verb comes back as given; setting the present tense on the same
		// instance changes what the next call returns.
		Conjugacion c = new Conjugacion(null, PersGram.TERCERA, NumGram.PLURAL, TiempoGram.INFINITIVO);
		assertEquals("querer", Conjugacion.conjuga("querer", IdiomaCelda.ES));
		c.setTiempoGram(TiempoGram.INDICATIVO_PRESENTE_SIMPLE);
		assertEquals("quieren", Conjugacion.conjuga("querer", IdiomaCelda.ES));
		// Without a language, the word comes back unchanged; empty text and a word that is not a
		// verb also pass through as they are.
		assertEquals("querer", Conjugacion.conjuga("querer", null));
		assertEquals("", Conjugacion.conjuga("", IdiomaCelda.ES));
		assertEquals("hola", Conjugacion.conjuga("hola", IdiomaCelda.ES));
	}

	@Test
	public void clavesDelTablero() {
		assertEquals(CatGram.NOMBRE, CatGram.getClaveString("noun"));
		// Unknown keys give null: "ignore" for a category, and "en" for a language.
		assertNull(CatGram.getClaveString("ignore"));
		assertEquals(PersGram.TERCERA, PersGram.getClaveString("third"));
		assertEquals(NumGram.PLURAL, NumGram.getClaveString("plural"));
		assertEquals(TiempoGram.INDICATIVO_PRESENTE_SIMPLE, TiempoGram.getClaveString("present"));
		assertNull(IdiomaCelda.getClaveString("en"));
	}
}

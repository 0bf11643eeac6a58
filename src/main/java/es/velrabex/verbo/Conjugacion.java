package es.velrabex.verbo;

import android.content.Context;

/**
 * Person, number and tense with which the verb cells of the page are written. The state is static
 * because Pagina calls the static conjuga, while the callers set it on the instance Principal keeps.
 * getClaveString turns a board key into its constant, or null for any other key.
 */
public class Conjugacion {

	public enum CatGram {
		NOMBRE, VERBO;
		// "ignore", the default, is neither
		public static CatGram getClaveString( String clave ) {
			if( clave.equals("noun") ) return NOMBRE;
			if( clave.equals("verb") ) return VERBO;
			return null;
		}
	}

	public enum PersGram {
		PRIMERA, SEGUNDA, TERCERA;
		public static PersGram getClaveString( String clave ) {
			if( clave.equals("first") ) return PRIMERA;
			if( clave.equals("second") ) return SEGUNDA;
			if( clave.equals("third") ) return TERCERA;
			return null;
		}
	}

	public enum NumGram {
		SINGULAR, PLURAL;
		public static NumGram getClaveString( String clave ) {
			if( clave.equals("singular") ) return SINGULAR;
			if( clave.equals("plural") ) return PLURAL;
			return null;
		}
	}

	public enum TiempoGram {
		INFINITIVO, INDICATIVO_PRESENTE_SIMPLE;
		public static TiempoGram getClaveString( String clave ) {
			if( clave.equals("infinitive") ) return INFINITIVO;
			if( clave.equals("present") ) return INDICATIVO_PRESENTE_SIMPLE;
			return null;
		}
	}

	public enum IdiomaCelda {
		ES;
		public static IdiomaCelda getClaveString( String clave ) {
			return clave.equals("es") ? ES : null;
		}
	}

	// Infinitivo y sus formas en presente: yo, tú, él, nosotros, vosotros, ellos
	private static final String[] IRREGULARES = {
		"ser soy eres es somos sois son",
		"estar estoy estás está estamos estáis están",
		"ir voy vas va vamos vais van",
		"haber he has ha hemos habéis han",
		"tener tengo tienes tiene tenemos tenéis tienen",
		"querer quiero quieres quiere queremos queréis quieren",
		"poder puedo puedes puede podemos podéis pueden",
		"hacer hago haces hace hacemos hacéis hacen",
		"decir digo dices dice decimos decís dicen",
		"venir vengo vienes viene venimos venís vienen",
		"ver veo ves ve vemos veis ven",
		"dar doy das da damos dais dan",
		"saber sé sabes sabe sabemos sabéis saben",
		"salir salgo sales sale salimos salís salen",
		"poner pongo pones pone ponemos ponéis ponen",
		"traer traigo traes trae traemos traéis traen",
		"caer caigo caes cae caemos caéis caen",
		"oír oigo oyes oye oímos oís oyen",
		"conocer conozco conoces conoce conocemos conocéis conocen",
		"conducir conduzco conduces conduce conducimos conducís conducen",
		"jugar juego juegas juega jugamos jugáis juegan",
		"dormir duermo duermes duerme dormimos dormís duermen",
		"volver vuelvo vuelves vuelve volvemos volvéis vuelven",
		"oler huelo hueles huele olemos oléis huelen",
		"pensar pienso piensas piensa pensamos pensáis piensan",
		"empezar empiezo empiezas empieza empezamos empezáis empiezan",
		"sentir siento sientes siente sentimos sentís sienten",
		"preferir prefiero prefieres prefiere preferimos preferís prefieren",
		"pedir pido pides pide pedimos pedís piden"
	};

	// Terminación del infinitivo y las que la sustituyen en presente, en el mismo orden
	private static final String[] REGULARES = {
		"ar o as a amos áis an",
		"er o es e emos éis en",
		"ir o es e imos ís en"
	};

	private static PersGram persona;
	private static NumGram numero;
	private static TiempoGram tiempo;

	public Conjugacion( Context ctxt, PersGram persona, NumGram numero, TiempoGram tiempo ) {
		Conjugacion.persona = persona;
		Conjugacion.numero = numero;
		Conjugacion.tiempo = tiempo;
	}

	public void setPersonaGram( PersGram persona ) {
		Conjugacion.persona = persona;
	}

	public void setNumeroGram( NumGram numero ) {
		Conjugacion.numero = numero;
	}

	public void setTiempoGram( TiempoGram tiempo ) {
		Conjugacion.tiempo = tiempo;
	}

	public TiempoGram getTiempoGram() {
		return tiempo;
	}

	/**
	 * The infinitive verbo written for the current person, number and tense. Only Spanish and the
	 * present are conjugated; anything else, and a word that is no infinitive, comes back as given.
	 */
	public static String conjuga( String verbo, IdiomaCelda idioma ) {
		if( idioma != IdiomaCelda.ES || tiempo != TiempoGram.INDICATIVO_PRESENTE_SIMPLE )
			return verbo;
		int forma = 1 + numero.ordinal() * 3 + persona.ordinal();
		for( String fila : IRREGULARES ) {
			String[] formas = fila.split(" ");
			if( formas[0].equals(verbo) )
				return formas[forma];
		}
		for( String fila : REGULARES ) {
			String[] formas = fila.split(" ");
			if( verbo.endsWith(formas[0]) )
				return verbo.substring(0, verbo.length() - 2) + formas[forma];
		}
		return verbo;
	}
}

package es.velrabex.verbo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.widget.*;

import java.io.File;
import java.lang.reflect.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The user manager reached from Settings → General → user, and what a switch of user changes in the running app. */
@RunWith(AppTestRunner.class)
public class UsuariosTest {
	static Usuarios usuarios;
	static Intent pedidos;

	/** Board → menu → Settings → General → the user row: the Usuarios screen over the paused Settings; returns the General page. */
	static SettingsFragment abreUsuarios() throws Exception {
		SettingsFragment f = AjustesTest.pagina(AjustesTest.abre(), R.string.pref_general_lay);
		AjustesTest.pulsa(f, R.string.pref_nombre_usuario);
		pedidos = AjustesTest.pedido(AjustesTest.ajustes, Usuarios.class);
		AjustesTest.ajustesVida.pause();
		usuarios = Robolectric.buildActivity(Usuarios.class, pedidos).setup().get();
		return f;
	}

	static void escribe(String texto) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.eTNuevoTexto)).setText(texto);
		AjustesTest.boton(d, DialogInterface.BUTTON_POSITIVE);
	}

	static int fila(String nombre) {
		return ((ArrayAdapter<String>) usuarios.getListAdapter()).getPosition(nombre);
	}

	/** A tap on the user's row; Settings gets the result and comes back. */
	static void elige(String nombre) {
		shadowOf(usuarios.getListView()).performItemClick(fila(nombre));
		vuelve();
	}

	/** Usuarios' result reaches Settings, which comes back. */
	static void vuelve() {
		shadowOf(AjustesTest.ajustes).receiveResult(pedidos, shadowOf(usuarios).getResultCode(), shadowOf(usuarios).getResultIntent());
		AjustesTest.ajustesVida.resume();
		AjustesTest.espera();
	}

	/** A long press on the user's row, then the action at that position (0 select, 1 rename, 2 delete). */
	static void accion(String nombre, int accion) {
		ListView lista = usuarios.getListView();
		lista.getOnItemLongClickListener().onItemLongClick(lista, null, fila(nombre), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(accion);
		AjustesTest.espera();
	}

	@Test
	public void anadeYEligeUnUsuarioYSusAjustesVanASuArchivo() throws Exception {
		SettingsFragment f = abreUsuarios();
		shadowOf(usuarios).clickMenuItem(R.id.accion_nuevo_usuario);
		escribe("Ana");
		assertEquals(2, usuarios.getListAdapter().getCount());
		elige("Ana");
		assertEquals("Ana", Principal.misPreferencias.getArchivoUsuario());
		assertEquals("Ana", AjustesTest.pref(f, R.string.pref_nombre_usuario).getSummary());
		AjustesTest.pulsa(f, R.string.pref_bloqueado);
		assertTrue(usuarios.getSharedPreferences("Ana", Context.MODE_PRIVATE).getBoolean(f.getString(R.string.pref_bloqueado), false));
		assertTrue(Principal.misPreferencias.getBloqueado());
	}

	@Test
	public void abrirDesdeLaPulsacionLargaEligeElUsuario() throws Exception {
		SettingsFragment f = abreUsuarios();
		shadowOf(usuarios).clickMenuItem(R.id.accion_nuevo_usuario);
		escribe("Eva");
		accion("Eva", 0);
		vuelve();
		assertTrue(usuarios.isFinishing());
		assertEquals("Eva", AjustesTest.pref(f, R.string.pref_nombre_usuario).getSummary());
		AjustesTest.pulsa(f, R.string.pref_bloqueado);
		assertTrue(usuarios.getSharedPreferences("Eva", Context.MODE_PRIVATE).getBoolean(f.getString(R.string.pref_bloqueado), false));
	}

	@Test
	public void renombraYNoBorraElUltimoUsuario() throws Exception {
		abreUsuarios();
		accion("Usuario", 1);
		escribe("Luis");
		assertEquals(-1, fila("Usuario"));
		File prefs = new File(usuarios.getFilesDir().getParent(), "shared_prefs/Luis.xml");
		assertTrue(prefs.exists());
		assertEquals("Luis", Principal.misPreferencias.getArchivoUsuario());
		accion("Luis", 2);
		AjustesTest.boton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(usuarios.getString(R.string.al_menos_un_usuario), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.exists());
	}

	@Test
	public void alCambiarDeUsuarioSeAplicanSusAjustesYSusNotas() throws Exception {
		AjustesTest.creaNotas("Usuario", "uno");
		abreUsuarios();
		assertEquals(1, Principal.getNotasUsuario().size());
		shadowOf(usuarios).clickMenuItem(R.id.accion_nuevo_usuario);
		escribe("Ana");
		usuarios.getSharedPreferences("Ana", Context.MODE_PRIVATE).edit().putString(usuarios.getString(R.string.pref_modo_acceso), "BAR")
				.putFloat(usuarios.getString(R.string.pref_velocidad_voz), 2.0f).commit();
		elige("Ana");
		assertEquals(Preferencias.ModoAcc.BAR, Principal.misPreferencias.getModoAcceso());
		assertEquals(0, Principal.getNotasUsuario().size());
		Bundle voz = ReflectionHelpers.getField(Principal.repMensajes.getTTS(), "mParams");
		assertEquals(200, voz.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
	}

	/** The tracker found at start stays found for a new user (gaze access off, as by default): the Access page keeps the gaze options. */
	@Test
	@Config(shadows = AjustesTest.NombresDeTeclas.class)
	public void otroUsuarioConservaElSeguidorDeLaMirada() throws Exception {
		abreUsuarios();
		TableroPrueba.espera(Principal.misPreferencias::getHayDispMirada);
		shadowOf(usuarios).clickMenuItem(R.id.accion_nuevo_usuario);
		escribe("Ana");
		elige("Ana");
		AjustesTest.atras(AjustesTest.ajustes);
		assertNotNull(AjustesTest.pref(AjustesTest.cabecera(R.string.pref_acceso_lay), R.string.pref_acceso_mirada_cat));
	}

	/** The file of a new user, read back at a later start, gives the settings the app holds on its first start. */
	@Test
	public void usuarioNuevoTieneLosValoresPorDefecto() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Preferencias primera = new Preferencias(c);
		Preferencias leida = new Preferencias(c);
		for (Field campo : Preferencias.class.getDeclaredFields())
			if (!Modifier.isStatic(campo.getModifiers())) {
				campo.setAccessible(true);
				assertEquals(campo.getName(), campo.get(primera), campo.get(leida));
			}
	}
}

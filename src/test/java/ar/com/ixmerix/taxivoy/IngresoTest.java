/*
 * Robolectric tests of the entry flow. preparar gives each test a fresh Dispositivo, which starts
 * the test dispatch server and points the app at it; terminar stops it afterwards. Tests press and
 * type through Dispositivo helpers, which run the looper until the app is idle. They then check
 * the visible fragment by tag, configuration values, dialog or toast texts, and the passwords the
 * server stored. Private helpers fill the register, login and recovery forms, so each test only
 * states its data.
 */
package ar.com.ixmerix.taxivoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Presentacion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** La primera pantalla, registrarse, ingresar, salir, recuperar la contraseña y renovar el token. */
@RunWith(RobolectricTestRunner.class)
public class IngresoTest {
	/**
	 * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000. The L keeps the product in long
	 * arithmetic.
	 */
	private static final long DIA = 24L * 60 * 60 * 1000;
	private Dispositivo d;
	private Configuracion conf;

	@Before
	public void preparar() throws Exception {
		// A new Dispositivo per test resets the app's static state and starts a new server, so
		// users added in one test are not seen by the next.
		d = new Dispositivo();
		conf = StartApplication.getConfiguracion();
	}

	@After
	public void terminar() {
		d.terminar();
	}

	@Test
	public void laPrimeraVezMuestraNoRegistro() {
		Start start = d.abrir();
		assertVisible("NoRegistro");
		// Presentacion finishes once it has started Start, which abrir waits for.
		assertTrue(d.getPresentacion().isFinishing());
		assertTrue(d.buscar(R.id.botonRegistrar).isShown());
		assertEquals(color(R.color.barra), colorDe(start.findViewById(R.id.barra_abajo)));
	}

	@Test
	public void conAplicacion12UsaLasPantallasDeEnTaxi() {
		// Set before Presentacion is built, so the splash screen already uses application 12's
		// colour.
		conf.setInt("idAplicacion", 12);
		Presentacion presentacion = Robolectric.buildActivity(Presentacion.class).setup().get();
		View splash = ((ViewGroup) presentacion.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(color(R.color.barra_entaxi), colorDe(splash));
		Start start = d.abrir();
		assertEquals(color(R.color.barra_entaxi), colorDe(start.findViewById(R.id.barra_abajo)));
		// y la aplicación 12 se puede registrar
		registrarse("eva@correo.com", "clave1", "clave1");
		assertVisible("MapaFragment");
	}

	@Test
	public void conElGpsApagadoOfreceActivarlo() {
		LocationManager lm = (LocationManager) d.getApp().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is turned off. The network provider stays enabled as Dispositivo
		// set it.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Start start = d.abrir();
		assertEquals("El posicionamiento se encuentra deshabilitado, desea activarlo?", d.textoDelDialogo());
		d.botonDelDialogo(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(start).getNextStartedActivity().getAction());
	}

	@Test
	public void registrarseGuardaElTokenYMuestraElMapa() {
		d.abrir();
		registrarse("ana@correo.com", "cla&ve+1", "cla&ve+1");
		assertVisible("MapaFragment");
		assertTrue(d.buscar(R.id.mapDireccion).isShown());
		assertTrue(conf.getString("authtoken").length() > 0);
		assertEquals("ana@correo.com", conf.getString("usuario"));
		assertEquals("cla&ve+1", d.getServidor().getPassword("ana@correo.com"));
	}

	@Test
	public void registrarseConErroresDaSusMensajes() {
		// Ana already exists with password "otra", so registering her later with clave1 gives the
		// wrong-password message.
		d.getServidor().agregarUsuario("ana@correo.com", "otra", "Ana", "341555");
		d.abrir();
		// Mismatched passwords are reported with a toast, not a dialog.
		registrarse("bea@correo.com", "clave1", "clave2");
		assertEquals("Las contraseñas no coinciden", ShadowToast.getTextOfLatestToast());
		registrarseConError("bea@correo", "La dirección de correo no tiene un formato válido");
		registrarseConError("ana@correo.com", "El usuario ya existe pero la contraseña es incorrecta");
		// None of the failed attempts above stored a token.
		assertEquals("", conf.getString("authtoken"));
		// With idAplicacion 5 the server answers with the licence error. The expected text must
		// match exactly, leading space included.
		conf.setInt("idAplicacion", 5);
		registrarseConError("bea@correo.com",
				" La licencia de la empresa indicada no es válida para operar en la plataforma mobile.");
	}

	@Test
	public void unUsuarioGuardadoSinTokenSeRegistraDeNuevo() {
		// A stored user and password but no token: abrir registers again on its own.
		conf.setString("usuario", "ana@correo.com");
		conf.setString("contraseña", "clave1");
		d.abrir();
		assertVisible("MapaFragment");
		assertTrue(conf.getString("authtoken").length() > 0);
		assertEquals("clave1", d.getServidor().getPassword("ana@correo.com"));
		cerrarYAbrir();
		assertVisible("MapaFragment");
		assertEquals("ana@correo.com", conf.getString("usuario"));
		assertEquals("clave1", conf.getString("contraseña"));
	}

	@Test
	public void ingresarYCerrarSesion() {
		d.getServidor().agregarUsuario("ana@correo.com", "clave1", "Ana", "341555");
		d.abrir();
		ingresar("ana@correo.com", "clave1");
		assertVisible("MapaFragment");
		assertTrue(conf.getString("authtoken").length() > 0);
		d.clic(R.id.mapBotonMenu);
		d.clic(R.id.barraBotonConfig);
		d.clic(R.id.configuracionBotonCerrarSesion);
		assertVisible("NoRegistro");
		assertEquals("", conf.getString("contraseña"));
		// de vuelta con el mismo usuario se valida con LoginJ
		ingresar("ana@correo.com", "mala");
		assertEquals("Usuario o Contraseña Incorrectos", d.textoDelDialogo());
	}

	@Test
	public void ingresarConLaAppEnSegundoPlano() {
		// el mismo usuario, con licencia: se valida con LoginJ, y la contraseña lleva & y +
		d.getServidor().agregarUsuario("ana@correo.com", "cla&ve+1", "Ana", "341555");
		conf.setString("idLicencia", "1");
		conf.setString("usuario", "ana@correo.com");
		d.abrir();
		d.clic(R.id.botoniIngresar);
		d.escribir(R.id.loginUsuario, "ana@correo.com");
		d.escribir(R.id.loginContraseña, "cla&ve+1");
		// performClick instead of d.clic, so the looper is not run and the login reply is still
		// pending when the app goes to the background.
		d.buscar(R.id.loginBotonIngresar).performClick();
		// la respuesta llega con la app en segundo plano y se atiende al volver
		d.salirYVolver();
		assertVisible("MapaFragment");
		assertNull(d.textoDelDialogo());
		assertEquals("cla&ve+1", conf.getString("contraseña"));
	}

	@Test
	public void ingresarConContraseñaIncorrectaDaSuMensaje() {
		d.getServidor().agregarUsuario("ana@correo.com", "clave1", "Ana", "341555");
		d.abrir();
		ingresar("ana@correo.com", "mala");
		assertEquals("Usuario o Contraseña Incorrectos", d.textoDelDialogo());
		assertEquals("", conf.getString("authtoken"));
	}

	@Test
	public void recuperarLaContraseña() {
		d.getServidor().agregarUsuario("ana@correo.com", "clave1", "Ana", "341555");
		d.abrir();
		d.clic(R.id.botoniIngresar);
		recuperar("ana@correo.com", "La contraseña fue enviada a su mail");
	}

	@Test
	public void recuperarConErroresDaSusMensajes() {
		d.abrir();
		d.clic(R.id.botoniIngresar);
		recuperar("a@b", "Por favor ingrese un email válido");
		recuperar("nadie@correo.com", "Ocurrió un error, intentelo nuevamente");
	}

	@Test
	public void unTokenDeCincoDiasNoSeRevalida() {
		d.ingresado("ana@correo.com", "clave1");
		// A token five days old is kept: the same token comes back after abrir.
		conf.setLong("fechatoken", System.currentTimeMillis() - 5 * DIA);
		String token = conf.getString("authtoken");
		d.abrir();
		assertVisible("MapaFragment");
		assertTrue(d.buscar(R.id.mapDireccion).isShown());
		assertEquals(token, conf.getString("authtoken"));
	}

	@Test
	public void unTokenDeSieteDiasSeRenueva() {
		d.ingresado("ana@correo.com", "clave1");
		long fecha = System.currentTimeMillis() - 7 * DIA;
		conf.setLong("fechatoken", fecha);
		String token = conf.getString("authtoken");
		d.abrir();
		assertVisible("MapaFragment");
		assertNotEquals(token, conf.getString("authtoken"));
		// The new date must fall within the last day: for example fecha = now − 7 days, so the
		// check needs a date later than now − 1 day.
		assertTrue(conf.getLong("fechatoken") > fecha + 6 * DIA);
	}

	private void registrarse(String usuario, String clave, String repite) {
		// The register form is opened only when it is not already shown, so registrarseConError
		// can retry on the same form.
		if (d.getStart().getSupportFragmentManager().findFragmentByTag("Registro") == null)
			d.clic(R.id.botonRegistrar);
		d.escribir(R.id.registroUsuario, usuario);
		d.escribir(R.id.registroContraseña, clave);
		d.escribir(R.id.registroRepiteContraseña, repite);
		d.escribir(R.id.registroNombre, "Ana");
		d.escribir(R.id.registroTelefono, "341555");
		d.clic(R.id.registroBotonLogin);
	}

	private void registrarseConError(String usuario, String mensaje) {
		registrarse(usuario, "clave1", "clave1");
		assertEquals(mensaje, d.textoDelDialogo());
		// Closing the dialog leaves the form free for the next attempt.
		d.botonDelDialogo(DialogInterface.BUTTON_POSITIVE);
	}

	private void ingresar(String usuario, String clave) {
		d.clic(R.id.botoniIngresar);
		d.escribir(R.id.loginUsuario, usuario);
		d.escribir(R.id.loginContraseña, clave);
		d.clic(R.id.loginBotonIngresar);
	}

	private void recuperar(String usuario, String mensaje) {
		// Expects the login screen to be open already, as the callers open it first.
		d.escribir(R.id.loginUsuario, usuario);
		d.clic(R.id.loginBotonRecuperar);
		assertEquals(mensaje, d.textoDelDialogo());
		d.botonDelDialogo(DialogInterface.BUTTON_POSITIVE);
	}

	private void cerrarYAbrir() {
		// Destroys Start without Dispositivo.terminar, so the server and the stored configuration
		// survive the reopening.
		d.getControladorStart().pause().stop().destroy();
		d.abrir();
	}

	private void assertVisible(String tag) {
		Fragment fragmento = d.getStart().getSupportFragmentManager().findFragmentByTag(tag);
		// Failure messages carry the dump of the screen text, to show what was on screen instead.
		assertNotNull(tag + " no está\n" + d.pantalla(), fragmento);
		assertTrue(tag + " no se ve\n" + d.pantalla(), fragmento.isVisible());
	}

	private int color(int id) {
		return d.getApp().getResources().getColor(id, null);
	}

	private static int colorDe(View vista) {
		// The cast expects a plain colour background; any other drawable throws
		// ClassCastException.
		return ((ColorDrawable) vista.getBackground()).getColor();
	}
}

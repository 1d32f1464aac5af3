/*
 * Drives the Start screen's bottom menu through Robolectric after the login done in preparar. It
 * checks each screen the menu opens, the exit question, and the connection-error screen and its
 * notification. Most tests store the Start returned by abrir in start, which seVe and atras depend
 * on, so abrir must run before those helpers. errorDeConexionYSuNotificacion builds its own
 * activity instead. Trips and favorites are written straight into the database through viaje and
 * favorito. The test then compares the lists on screen, the stored rows and the server object from
 * getServidor.
 */
package ar.com.ixmerix.taxivoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.db.DbFavoritos;
import ar.com.ixmerix.taxivoy.db.DbViajesHistorial;
import ar.com.ixmerix.taxivoy.db.Favoritos;
import ar.com.ixmerix.taxivoy.db.ViajesHistorial;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;
import ar.com.ixmerix.taxivoy.pantallas.ErrorDeConexion;
import ar.com.ixmerix.taxivoy.servicios.NotificationError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Menú de abajo y lo que abre: historial, favoritos, configuración, ayuda; la pregunta de salida y
 * la pantalla y la notificación de error de conexión. El usuario ya ingresó.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * The same account is logged in by preparar and looked up on the server when the
	 * password-change test reads back the stored password.
	 */
	private static final String USUARIO = "ana@correo.com";
	private Dispositivo d;
	/**
	 * Assigned by every test that calls abrir; errorDeConexionYSuNotificacion never sets it
	 * because it uses neither seVe nor atras.
	 */
	private Start start;

	@Before
	public void preparar() throws Exception {
		d = new Dispositivo();
		// The password clave1 matters later: after a mismatched entry the server is expected to
		// still hold it.
		d.ingresado(USUARIO, "clave1");
	}

	@After
	public void terminar() {
		// JUnit runs this after every test, including one whose assertion failed.
		d.terminar();
	}

	@Test
	public void elMenuAbreCadaPantallaYAtrasVuelveALaDireccion() {
		start = d.abrir();
		// The menu button swaps the address bar for the five menu-bar buttons, and the bar's Back
		// button swaps them back.
		d.clic(R.id.mapBotonMenu);
		for (int id : new int[] { R.id.barraBotonHistorial, R.id.barraBotonConfig, R.id.barraBotonFavoritos,
				R.id.barraBotonHelp, R.id.barraBotonBack })
			assertTrue(seVe(id));
		assertFalse(seVe(R.id.mapDireccion));
		d.clic(R.id.barraBotonBack);
		assertTrue(seVe(R.id.mapDireccion));
		assertFalse(seVe(R.id.barraBotonHistorial));
		// Each pair is a menu button and a view found only on the screen it opens. Opening that
		// screen must hide both the map and the menu bar. Back must restore the map with its
		// address bar, not the menu.
		int[][] botones = { { R.id.barraBotonHistorial, R.id.historicoListViewMain },
				{ R.id.barraBotonConfig, R.id.configuracionVersion },
				{ R.id.barraBotonFavoritos, R.id.favoritosListViewMain }, { R.id.barraBotonHelp, R.id.ayudaTexto } };
		for (int[] boton : botones) {
			menu(boton[0]);
			assertTrue(seVe(boton[1]));
			assertFalse(seVe(R.id.mapview) || seVe(R.id.barraBotonHistorial));
			atras();
			assertTrue(seVe(R.id.mapview) && seVe(R.id.mapDireccion));
		}
	}

	@Test
	public void elHistorialMuestraElViajeYLoPideDeNuevo() {
		start = d.abrir();
		// The Mitre trip is one hour (3600000 ms) older, so the newest-first history puts Urquiza
		// at row 0 and Mitre at row 1.
		long ahora = System.currentTimeMillis();
		viaje(501, "Mitre", 450, ahora - 3600000);
		viaje(502, "Urquiza", 900, ahora);
		menu(R.id.barraBotonHistorial);
		assertEquals(2, lista(R.id.historicoListViewMain).getCount());
		// The row text joins street, height and the floor "2" set by completar.
		assertTrue(d.pantalla().contains("Mitre 450 2"));
		tocarFila(R.id.historicoListViewMain, 1);
		assertEquals("Mitre 450", texto(R.id.historicoDireccion));
		assertEquals("501", texto(R.id.historicoNroViaje));
		assertEquals("timbre", texto(R.id.historicoDetalle));
		d.clic(R.id.historicoBotonPedido);
		// Ordering again from the history is expected to reach the server as trip 1001 and to add
		// a third history row.
		assertNotNull(d.getServidor().getEstado(1001));
		assertEquals("Mitre 450", texto(R.id.barraViajeDireccion));
		assertEquals(3, new DbViajesHistorial().getViajes().size());
		// con un viaje en curso no se pide otro
		d.clic(R.id.viajeGuardadoMapa);
		d.clic(R.id.barraViajeBtnMenu);
		d.clic(R.id.barraBotonHistorial);
		tocarFila(R.id.historicoListViewMain, 2);
		d.clic(R.id.historicoBotonPedido);
		assertEquals("Debe terminar el viaje actual para poder pedir otro!!!", d.textoDelDialogo());
		// The refused order must leave no next trip id on the server.
		assertNull(d.getServidor().getEstado(1002));
	}

	@Test
	public void elHistorialAgregaAFavoritosUnaVezYSeBorranLasFilas() {
		start = d.abrir();
		long ahora = System.currentTimeMillis();
		// Here Mitre is the newest, so row 0 is Mitre and row 1 is the older Urquiza.
		viaje(501, "Mitre", 450, ahora);
		viaje(502, "Urquiza", 900, ahora - 3600000);
		favorito("Zeballos", 100);
		menu(R.id.barraBotonHistorial);
		// The same row's favorite button is pressed twice. The first press adds Mitre and the
		// second finds it already stored, so favorites end with Zeballos and Mitre, two in all.
		for (String toast : new String[] { "Dirección Agregada a Favoritos", "La dirección ya existe en Favoritos" }) {
			botonDeFila(R.id.historicoListViewMain, 0, R.id.historicoBtnFavorito);
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		assertEquals(2, new DbFavoritos().getFavoritos().size());
		// Deleting row 1 removes Urquiza from both the list and the database, leaving only trip
		// 501.
		botonDeFila(R.id.historicoListViewMain, 1, R.id.historicoBtnEliminar);
		assertEquals(1, lista(R.id.historicoListViewMain).getCount());
		assertEquals(501, new DbViajesHistorial().getViajes().get(0).getIdViaje());
		assertEquals(1, new DbViajesHistorial().getViajes().size());
		atras();
		menu(R.id.barraBotonFavoritos);
		// Favorites come sorted by street, as BaseDeDatosTest also expects. Mitre is row 0 and
		// Zeballos row 1, so deleting row 1 leaves Mitre.
		assertTrue(d.pantalla().contains("Mitre 450 2"));
		botonDeFila(R.id.favoritosListViewMain, 1, R.id.favoritosBtnEliminar);
		assertEquals(1, lista(R.id.favoritosListViewMain).getCount());
		assertEquals("Mitre", new DbFavoritos().getFavoritos().get(0).getCalle());
	}

	@Test
	public void favoritosMuestraLaDireccionYPideElTaxi() {
		start = d.abrir();
		favorito("Mitre", 450);
		favorito("Urquiza", 900);
		menu(R.id.barraBotonFavoritos);
		assertEquals(2, lista(R.id.favoritosListViewMain).getCount());
		// Row 1 is Urquiza under the street order. The favorite opens the same detail screen as a
		// trip, but with no trip number shown.
		tocarFila(R.id.favoritosListViewMain, 1);
		assertEquals("Urquiza 900", texto(R.id.historicoDireccion));
		assertFalse(seVe(R.id.historicoNroViaje));
		d.clic(R.id.historicoBotonPedido);
		assertNotNull(d.getServidor().getEstado(1001));
		assertEquals("Urquiza 900", texto(R.id.barraViajeDireccion));
		// Ordering from a favorite also records the trip in the history.
		assertEquals("Urquiza", new DbViajesHistorial().getViajes().get(0).getCalle());
	}

	@Test
	public void configuracionGuardaElGpsYLaVersionCambiaElModoDesarrollo() {
		start = d.abrir();
		// The configuration is read directly, so the checks below show the checkbox writes its
		// value at once.
		Configuracion conf = StartApplication.getConfiguracion();
		menu(R.id.barraBotonConfig);
		// GPS at start defaults to on, matching the defaults checked in BaseDeDatosTest.
		assertTrue(((CheckBox) d.buscar(R.id.configuracionGpsInicio)).isChecked());
		d.clic(R.id.configuracionGpsInicio);
		assertFalse(conf.getBoolean("ConfiguracionGpsInicio"));
		atras();
		// Reopening the screen must show the stored value, not the default.
		menu(R.id.barraBotonConfig);
		assertFalse(((CheckBox) d.buscar(R.id.configuracionGpsInicio)).isChecked());
		assertEquals("1.0", texto(R.id.configuracionVersion));
		// Six taps on the version leave developer mode off; the seventh turns it on with a toast.
		// The single eighth tap after that already turns it off again.
		for (int i = 1; i <= 6; i++)
			d.clic(R.id.configuracionVersion);
		assertFalse(conf.getBoolean("desarrollo"));
		d.clic(R.id.configuracionVersion);
		assertTrue(conf.getBoolean("desarrollo"));
		assertEquals("Ya sos todo un desarrollador", ShadowToast.getTextOfLatestToast());
		d.clic(R.id.configuracionVersion);
		assertFalse(conf.getBoolean("desarrollo"));
	}

	@Test
	public void cambiarLaContraseñaYSusMensajesDeError() {
		start = d.abrir();
		menu(R.id.barraBotonConfig);
		// Mismatched entries are refused before the server, so the password stays clave1.
		assertEquals("Las contraseñas no coinciden", cambiarContraseña("nueva1", "nueva2"));
		assertEquals("clave1", d.getServidor().getPassword(USUARIO));
		assertCambiada(cambiarContraseña("nueva&1", "nueva&1"));
		assertEquals("nueva&1", d.getServidor().getPassword(USUARIO));
		// la cambiaron desde otro equipo: el servidor la rechaza
		d.getServidor().agregarUsuario(USUARIO, "deOtroEquipo", "Ana", "341555");
		assertEquals("Ocurrió un error cambiando la contraseña, intente nuevamente", cambiarContraseña("otra1", "otra1"));
		assertEquals("deOtroEquipo", d.getServidor().getPassword(USUARIO));
	}

	@Test
	public void laAyudaMuestraElTextoYCerrarVuelveAlMapa() {
		start = d.abrir();
		menu(R.id.barraBotonHelp);
		assertEquals(start.getString(R.string.ayuda_texto), texto(R.id.ayudaTexto));
		d.clic(R.id.ayudaBotonCerrar);
		// Closing removes the fragment tagged Ayuda and returns to the map with its address bar.
		assertNull(start.getSupportFragmentManager().findFragmentByTag("Ayuda"));
		assertTrue(seVe(R.id.mapview) && seVe(R.id.mapDireccion));
	}

	@Test
	public void atrasEnElMapaPreguntaSiSalir() {
		start = d.abrir();
		// Back from a menu screen returns to the map without any dialog; only Back on the map
		// itself asks whether to exit.
		menu(R.id.barraBotonHistorial);
		atras();
		assertTrue(seVe(R.id.mapview));
		assertNull(d.textoDelDialogo());
		atras();
		assertEquals("¿Salir de la aplicación?", texto(R.id.dialog_yes_no_text));
		// No closes the dialog and keeps the activity alive. A further Back asks again, and Yes
		// finishes Start.
		d.clic(R.id.dialog_yes_not_boton_no);
		assertNull(d.textoDelDialogo());
		assertFalse(start.isFinishing());
		atras();
		d.clic(R.id.dialog_yes_not_boton_si);
		assertTrue(start.isFinishing());
	}

	@Test
	public void errorDeConexionYSuNotificacion() {
		// The error activity shows its dialog as soon as it is set up, with a title and a message.
		ErrorDeConexion error = Robolectric.buildActivity(ErrorDeConexion.class).setup().get();
		AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Error de Conexión", shadowOf(dialogo).getTitle().toString());
		assertEquals("Por favor intente nuevamente", d.textoDelDialogo());
		assertFalse(error.isFinishing());
		// Pressing the positive button and then calling correr must leave the activity finishing.
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.correr();
		assertTrue(error.isFinishing());

		new NotificationError(d.getApp()).showNotification();
		NotificationManager nm = (NotificationManager) d.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is read back under id 222, the id the test expects NotificationError to
		// use.
		Notification nota = shadowOf(nm).getNotification(222);
		assertEquals("Error", nota.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Error de conexión, intente nuevamente", nota.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/**
	 * Only the fixed opening of the success message is checked, and the whole message is shown if
	 * the check fails.
	 */
	private static void assertCambiada(String mensaje) {
		assertTrue(mensaje, mensaje.startsWith("Contraseña cambiada con éxito, "));
	}

	/**
	 * Dismisses any dialog left by a previous attempt with its positive button, fills both fields
	 * and presses change. Returns the resulting dialog text, or null when no dialog is open.
	 */
	private String cambiarContraseña(String contraseña, String repetida) {
		if (d.textoDelDialogo() != null)
			d.botonDelDialogo(DialogInterface.BUTTON_POSITIVE);
		d.escribir(R.id.configuracionContraseña, contraseña);
		d.escribir(R.id.configuracionRepiteContraseña, repetida);
		d.clic(R.id.configuracionBotonCambiarContra);
		return d.textoDelDialogo();
	}

	/**
	 * Stores a trip in state T with the shared address of completar; fecha decides its place in
	 * the newest-first history.
	 */
	private void viaje(long idViaje, String calle, int altura, long fecha) {
		ViajesHistorial v = new ViajesHistorial();
		v.setIdViaje(idViaje);
		v.setFecha(fecha);
		v.setEstado("T");
		completar(v, calle, altura);
		new DbViajesHistorial().insertar(v);
	}

	private void favorito(String calle, int altura) {
		Favoritos f = new Favoritos();
		completar(f, calle, altura);
		new DbFavoritos().insertar(f);
	}

	/**
	 * Also called with a ViajesHistorial, so that type must be usable as a Favoritos for these
	 * setters.
	 */
	private void completar(Favoritos f, String calle, int altura) {
		f.setCalle(calle);
		f.setAltura(altura);
		f.setPiso("2");
		f.setDetalle("timbre");
		f.setLatitud(-32.94);
		f.setLongitud(-60.64);
		f.setLocalidad("Rosario");
		f.setProvincia("Santa Fe");
		f.setPais("Argentina");
	}

	/**
	 * Assumes the map's address bar is showing, since it presses the map's menu button first.
	 */
	private void menu(int boton) {
		d.clic(R.id.mapBotonMenu);
		d.clic(boton);
	}

	private void atras() {
		// Calls onBackPressed on start and then correr before the caller inspects the screen.
		start.onBackPressed();
		d.correr();
	}

	private boolean seVe(int id) {
		View vista = start.findViewById(id);
		// A view missing from the layout counts as not seen. isShown is also false when any parent
		// is hidden.
		return vista != null && vista.isShown();
	}

	private String texto(int id) {
		return ((TextView) d.buscar(id)).getText().toString();
	}

	private ListView lista(int id) {
		return d.buscar(id);
	}

	private void tocarFila(int id, int fila) {
		// The shadow clicks by adapter position, so fila is the position in the list's data.
		shadowOf(lista(id)).performItemClick(fila);
		d.correr();
	}

	private void botonDeFila(int id, int fila, int boton) {
		// getChildAt counts child views, which matches the data position only while the list shows
		// its first row at the top.
		d.clic(lista(id).getChildAt(fila).findViewById(boton));
	}
}

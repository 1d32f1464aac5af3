/*
 * Drives a whole taxi order through Robolectric. It covers placing the passenger on the map, the
 * address form, the order itself, status queries against the server object, cancellation, and
 * picking the trip up again after the app leaves and returns. Setup logs in through the
 * Dispositivo helper. pedirTaxi opens Start only if needed, gives a position and orders, returning
 * the id saved in history. hastaConsulta then advances a trip by making status queries until the
 * server's query count reaches a stage. At each stage the map markers, the trip bar, the
 * notifications and the history row are compared.
 */
package ar.com.ixmerix.taxivoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ar.com.ixmerix.taxivoy.db.DbViajesHistorial;
import ar.com.ixmerix.taxivoy.db.ViajesHistorial;
import ar.com.ixmerix.taxivoy.main.StartApplication;
import ar.com.ixmerix.taxivoy.servidor.ServidorDespacho;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** El mapa, el pedido de un taxi, el seguimiento del viaje, su cancelación y su retoma al volver. */
@RunWith(RobolectricTestRunner.class)
public class ViajeTest {
	/**
	 * The tests expect this point to resolve to Córdoba 1450 unless darDireccion has set another
	 * answer first.
	 */
	private static final LatLng CORDOBA = new LatLng(-32.9462, -60.6444);
	/**
	 * Matches the bar text while car 23 is on its way; group 1 is the distance in metres that
	 * metros parses.
	 */
	private static final Pattern EN_CAMINO = Pattern.compile("El Móvil 23 está en camino a (\\d+) metros");
	private Dispositivo d;
	private ServidorDespacho servidor;

	@Before
	public void ingresar() throws Exception {
		d = new Dispositivo();
		servidor = d.getServidor();
		d.ingresado("ana@correo.com", "clave1");
	}

	@After
	public void terminar() {
		d.terminar();
	}

	@Test
	public void mapaUbicaAlPasajeroYBuscaSuDireccion() {
		d.abrir();
		// A fix with 50 m accuracy places the passenger marker on the point and centres the camera
		// on it.
		d.darPosicion(CORDOBA.latitude, CORDOBA.longitude, 50);
		assertEquals(CORDOBA, marcadorPasajero().getPosition());
		assertEquals(CORDOBA, mapa().getCameraPosition().target);
		assertEquals("Córdoba 1450", texto(R.id.mapDireccion));
		// una pulsación larga mueve el marcador y busca la dirección de nuevo
		d.darDireccion("Mitre 800");
		LatLng mitre = new LatLng(-32.937, -60.638);
		// The long press moves the marker, and the new address shows only after correr.
		mapa().performLongClick(mitre);
		d.correr();
		assertEquals(mitre, marcadorPasajero().getPosition());
		assertEquals("Mitre 800", texto(R.id.mapDireccion));
		// al arrastrarlo también; de un rango de alturas queda la primera
		d.darDireccion("Cordoba 1450-1500");
		LatLng arrastre = new LatLng(-32.9462, -60.645);
		assertTrue(mapa().dragMarker(marcadorPasajero(), arrastre));
		d.correr();
		assertEquals(arrastre, marcadorPasajero().getPosition());
		assertEquals("Cordoba 1450", texto(R.id.mapDireccion));
		// mi ubicación centra la cámara en el marcador
		assertNotEquals(arrastre, mapa().getCameraPosition().target);
		d.clic(R.id.mapBotonMyLocation);
		assertEquals(arrastre, mapa().getCameraPosition().target);
		assertEquals(1, mapa().getMarkers().size());
	}

	@Test
	public void logoApagaYEnciendeElGps() {
		d.abrir();
		// The logo toggles the GPS. While it is off, a position adds no marker at all.
		d.clic(R.id.logoImage);
		assertEquals("GPS Desconectado", ShadowToast.getTextOfLatestToast());
		d.darPosicion(CORDOBA.latitude, CORDOBA.longitude, 50);
		assertTrue(mapa().getMarkers().isEmpty());
		d.clic(R.id.logoImage);
		assertEquals("GPS CONECTADO", ShadowToast.getTextOfLatestToast());
		d.darPosicion(CORDOBA.latitude, CORDOBA.longitude, 50);
		assertEquals(CORDOBA, marcadorPasajero().getPosition());
		// un punto preciso (hasta 32 m) apaga el GPS una vez hallada la dirección
		d.darPosicion(-32.95, -60.65, 20);
		assertEquals("GPS Desconectado", ShadowToast.getTextOfLatestToast());
		d.darPosicion(-32.96, -60.66, 50);
		assertEquals(new LatLng(-32.95, -60.65), marcadorPasajero().getPosition());
	}

	@Test
	public void pedirTaxiGuardaElViajeYMuestraLaBarra() {
		d.abrir();
		// Accuracy 10 is used by every order here, so the address is found before the form opens.
		d.darPosicion(CORDOBA.latitude, CORDOBA.longitude, 10);
		d.clic(R.id.mapBotonEnviar);
		assertEquals("Córdoba", texto(R.id.domicilioCalle));
		assertEquals("1450", texto(R.id.domicilioAltura));
		// la calle elegida en las sugerencias del servidor es la que se pide
		d.escribir(R.id.domicilioCalle, "Corr");
		Spinner calles = d.buscar(R.id.domicilioSpinnerCalle);
		assertEquals(1, calles.getCount());
		assertEquals("Corrientes", calles.getSelectedItem());
		d.clic(R.id.domicilioBotonPedido);
		assertEquals("Viaje guardado con éxito, buscando el móvil más cercano", texto(R.id.viajeGuardadoTexto));
		d.clic(R.id.viajeGuardadoMapa);
		// The bar may show either searching or en route, depending on how far the status queries
		// have run, so both are accepted.
		assertTrue(texto(R.id.barraViajeTexto).matches("Buscando el móvil más cercano|" + EN_CAMINO.pattern()));
		assertEquals("Corrientes 1450", texto(R.id.barraViajeDireccion));
		List<ViajesHistorial> viajes = new DbViajesHistorial().getViajes();
		assertEquals(1, viajes.size());
		ViajesHistorial viaje = viajes.get(0);
		assertEquals("Corrientes", viaje.getCalle());
		assertEquals(1450, viaje.getAltura());
		// Right after ordering, the server state is P or A.
		assertTrue(servidor.getEstado(viaje.getIdViaje()).matches("[PA]"));
		// con el viaje en curso no se pide otro (desde el historial)
		d.clic(R.id.barraViajeBtnMenu);
		d.clic(R.id.barraBotonHistorial);
		ListView lista = d.buscar(R.id.historicoListViewMain);
		// The ListView's own performItemClick needs a row view, so one is built from the adapter
		// for position 0.
		lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
		d.correr();
		d.clic(R.id.historicoBotonPedido);
		assertEquals("Debe terminar el viaje actual para poder pedir otro!!!", d.textoDelDialogo());
		// The refused order creates neither a next id on the server nor a second history row.
		assertNull(servidor.getEstado(viaje.getIdViaje() + 1));
		assertEquals(1, new DbViajesHistorial().getViajes().size());
	}

	@Test
	public void formularioSinCalleValidaMuestraSuMensaje() {
		d.abrir();
		// sin dirección hallada el formulario llega vacío; hasta tres letras no se consulta
		d.clic(R.id.mapBotonEnviar);
		assertEquals("", texto(R.id.domicilioCalle));
		d.escribir(R.id.domicilioCalle, "Cor");
		Spinner calles = d.buscar(R.id.domicilioSpinnerCalle);
		// With Cor typed, the street spinner stays empty.
		assertEquals(0, calles.getCount());
		// una calle que el servidor no sugiere no se acepta
		d.escribir(R.id.domicilioCalle, "Xyzw");
		d.clic(R.id.domicilioBotonPedido);
		assertEquals("Debe seleccionar una calle válida", d.textoDelDialogo());
		// Closing the dialog and pressing the top bar's back returns to the map, so the next press
		// opens a fresh, empty form.
		d.botonDelDialogo(DialogInterface.BUTTON_POSITIVE);
		d.clic(R.id.barraArribaVolver);
		// sin tocar la calle vacía, el pedido llega a Start sin calle
		d.clic(R.id.mapBotonEnviar);
		d.clic(R.id.domicilioBotonPedido);
		// No trip reaches the server, and the message shown is the one asking for both street and
		// height.
		assertNull(servidor.getEstado(1001));
		assertEquals("Debe completar calle y altura", d.textoDelDialogo());
	}

	@Test
	public void direccionSinAlturaPideCompletarla() {
		// Set before abrir, so the first lookup already returns an address without a height. The
		// form then gets the whole text as street and an empty height.
		d.darDireccion("Boulevard Oroño s/n");
		d.abrir();
		d.darPosicion(CORDOBA.latitude, CORDOBA.longitude, 10);
		assertEquals("Boulevard Oroño s/n", texto(R.id.mapDireccion));
		d.clic(R.id.mapBotonEnviar);
		assertEquals("Boulevard Oroño s/n", texto(R.id.domicilioCalle));
		assertEquals("", texto(R.id.domicilioAltura));
		d.clic(R.id.domicilioBotonPedido);
		assertNull(servidor.getEstado(1001));
		assertEquals("Debe completar calle y altura", d.textoDelDialogo());
	}

	@Test
	public void pedidoFallidoMuestraSuMensaje() {
		d.abrir();
		d.darPosicion(CORDOBA.latitude, CORDOBA.longitude, 10);
		// el servidor no acepta el pedido
		StartApplication.getConfiguracion().setString("authtoken", "vencido");
		d.clic(R.id.mapBotonEnviar);
		d.clic(R.id.domicilioBotonPedido);
		assertEquals("Ocurrió un error, intente nuevamente", d.textoDelDialogo());
		d.botonDelDialogo(DialogInterface.BUTTON_POSITIVE);
		// sin conexión con el servidor
		servidor.detener();
		d.clic(R.id.mapBotonEnviar);
		d.clic(R.id.domicilioBotonPedido);
		assertEquals("Problemas de conexión, intente nuevamente", d.textoDelDialogo());
		assertTrue(new DbViajesHistorial().getViajes().isEmpty());
		verBarraDireccion();
	}

	@Test
	public void seguirViajeHastaQueTermina() {
		long id = pedirTaxi(CORDOBA);
		hastaConsulta(id, 2);
		// At the second query the trip is assigned to car 23, still over 1000 m away, and an
		// assignment notification has been posted.
		Marker taxi = marcadorTaxi();
		assertEquals("Movil:23", taxi.getTitle());
		int lejos = metros();
		assertTrue(lejos > 1000);
		assertTrue(notificado("Movil Asignado"));
		hastaConsulta(id, 3);
		// The third query moves the car closer and fills in the plate and driver on the history
		// row.
		assertNotEquals(taxi.getPosition(), marcadorTaxi().getPosition());
		assertTrue(metros() < lejos);
		assertEquals("KLM 456", fila(id).getPatente());
		assertEquals("Marcela Gómez", fila(id).getChofer());
		// móvil en la puerta
		hastaConsulta(id, 4);
		assertTrue(d.buscar(R.id.movilEnPuertaBtnAceptar).isShown());
		assertEquals("Móvil en PUERTA!!!", texto(R.id.barraViajeTexto));
		assertTrue(notificado("Movil en Puerta"));
		// Reaching the door also records that time on the history row.
		assertTrue(fila(id).getHoraEnPuerta() > 0);
		// terminado
		hastaConsulta(id, 5);
		// The fifth query ends the trip: state T, the address bar back and every car marker
		// removed.
		assertEquals("T", fila(id).getEstado());
		verBarraDireccion();
		assertTrue(marcadoresTaxi().isEmpty());
	}

	@Test
	public void aceptarMovilEnPuertaTerminaElViaje() {
		long id = pedirTaxi(CORDOBA);
		hastaConsulta(id, 4);
		// Accepting the car at the door records the pickup time and ends the trip without a fifth
		// query.
		d.clic(R.id.movilEnPuertaBtnAceptar);
		assertTrue(fila(id).getHoraTomado() > 0);
		verBarraDireccion();
		assertTrue(marcadoresTaxi().isEmpty());
	}

	@Test
	public void cancelarViajeTrasPreguntar() {
		long id = pedirTaxi(CORDOBA);
		// desde la barra del viaje, contestando que no
		d.clic(R.id.barraViajeBtnCancelar);
		assertEquals("Cancelar Viaje, ¿Esta seguro?", texto(R.id.dialog_yes_no_text));
		// No leaves the trip running, so the third query still reaches the en-route text.
		d.clic(R.id.dialog_yes_not_boton_no);
		hastaConsulta(id, 3);
		assertTrue(EN_CAMINO.matcher(texto(R.id.barraViajeTexto)).matches());
		// desde el diálogo del móvil en la puerta, contestando que sí
		hastaConsulta(id, 4);
		d.clic(R.id.movilEnPuertaBtnCancelar);
		assertEquals("Cancelar Viaje, ¿Esta seguro?", texto(R.id.dialog_yes_no_text));
		d.clic(R.id.dialog_yes_not_boton_si);
		// Yes cancels on the server (state C), shows a toast and marks the history row cancelled.
		assertEquals("C", servidor.getEstado(id));
		assertEquals("Viaje Cancelado", ShadowToast.getTextOfLatestToast());
		assertTrue(fila(id).isCancelado());
		verBarraDireccion();
		assertTrue(marcadoresTaxi().isEmpty());
	}

	@Test
	public void otroPedidoTrasCancelarSeAtiendeUnaVez() {
		long id = pedirTaxi(CORDOBA);
		d.clic(R.id.barraViajeBtnCancelar);
		d.clic(R.id.dialog_yes_not_boton_si);
		assertEquals("C", servidor.getEstado(id));
		long otro = pedirTaxi(new LatLng(-32.95, -60.65));
		// The new order gets the id right after the cancelled one, and the history keeps both
		// rows.
		assertEquals(id + 1, otro);
		assertEquals(2, new DbViajesHistorial().getViajes().size());
		// cada consulta del servicio es una sola consulta al servidor
		int consultas = servidor.consultasDeEstado(otro);
		d.consultarViaje();
		// If the count was k before, one consultarViaje must leave it at exactly k + 1.
		assertEquals(consultas + 1, servidor.consultasDeEstado(otro));
	}

	@Test
	public void laCentralCancelaCadaViajePendiente() {
		// la central cancela cada viaje apenas lo recibe, antes de asignarle un móvil
		for (LatLng punto : new LatLng[] { CORDOBA, new LatLng(-32.95, -60.65) }) {
			// Armed once per order. The loop runs twice so that a second cancelled order behaves
			// like the first; each time the dialog must be closed before the next order.
			servidor.cancelarElSiguienteViaje();
			long id = pedirTaxi(punto);
			assertEquals("Viaje Cancelado!!!", d.textoDelDialogo());
			d.botonDelDialogo(DialogInterface.BUTTON_POSITIVE);
			assertTrue(fila(id).isCancelado());
			verBarraDireccion();
		}
	}

	@Test
	public void elPedidoHechoAntesDeSalirSeAtiendeAlVolver() {
		d.abrir();
		d.darPosicion(CORDOBA.latitude, CORDOBA.longitude, 10);
		d.clic(R.id.mapBotonEnviar);
		// The button is clicked directly, and the app leaves before the reply is handled. On
		// return the saved-trip screen must show and the waiting fragment must be gone.
		d.buscar(R.id.domicilioBotonPedido).performClick();
		// la respuesta del servidor llega con la app en segundo plano
		d.salirYVolver();
		assertEquals("Viaje guardado con éxito, buscando el móvil más cercano", texto(R.id.viajeGuardadoTexto));
		assertNull(d.getStart().getSupportFragmentManager().findFragmentByTag("dialogWaiting"));
		d.clic(R.id.viajeGuardadoMapa);
		assertTrue(d.getStart().findViewById(R.id.barraViajeTexto).isShown());
		assertEquals("Córdoba", new DbViajesHistorial().getUltimoViaje().getCalle());
	}

	@Test
	public void viajeEnCursoSeRetomaAlVolver() {
		long id = pedirTaxi(CORDOBA);
		hastaConsulta(id, 2);
		int consultas = servidor.consultasDeEstado(id);
		d.salirYVolver();
		// Returning must resume status queries for the trip, seen as a higher query count.
		assertTrue(servidor.consultasDeEstado(id) > consultas);
		assertTrue(d.getStart().findViewById(R.id.barraViajeTexto).isShown());
		// durante el viaje el pasajero no se arrastra a otro lugar
		assertFalse(mapa().dragMarker(marcadorPasajero(), new LatLng(-32.95, -60.65)));
		// la app se abre de nuevo con el viaje en "A" en el historial
		assertEquals("A", fila(id).getEstado());
		// The activity is destroyed completely. Reopening it must find the trip in history and
		// resume queries and the trip bar for it.
		d.getControladorStart().pause().stop().destroy();
		d.correr();
		consultas = servidor.consultasDeEstado(id);
		d.abrir();
		assertTrue(servidor.consultasDeEstado(id) > consultas);
		assertTrue(d.getStart().findViewById(R.id.barraViajeTexto).isShown());
		hastaConsulta(id, 4);
		assertTrue(d.buscar(R.id.movilEnPuertaBtnAceptar).isShown());
	}

	/**
	 * Reuses an open Start, which lets a second order follow a cancelled one. The returned id is
	 * the newest history row, the order just placed when it succeeded.
	 */
	private long pedirTaxi(LatLng punto) {
		if (d.getControladorStart() == null)
			d.abrir();
		d.darPosicion(punto.latitude, punto.longitude, 10);
		d.clic(R.id.mapBotonEnviar);
		d.clic(R.id.domicilioBotonPedido);
		return new DbViajesHistorial().getUltimoViaje().getIdViaje();
	}

	/** Hace las consultas de estado que falten hasta la número n (1 P, 2 y 3 A, 4 M, 5 T). */
	private void hastaConsulta(long idViaje, int n) {
		// At most six queries are made, enough to reach stage 5 from zero. If the count is already
		// above n, the loop does nothing and the assertion fails; for example n = 3 when four
		// queries have run.
		for (int i = 0; i < 6 && servidor.consultasDeEstado(idViaje) < n; i++)
			d.consultarViaje();
		assertEquals(n, servidor.consultasDeEstado(idViaje));
	}

	private int metros() {
		Matcher m = EN_CAMINO.matcher(texto(R.id.barraViajeTexto));
		assertTrue(m.matches());
		// Fails unless the bar shows the en-route text, so callers must be at stage 2 or 3.
		return Integer.parseInt(m.group(1));
	}

	private void verBarraDireccion() {
		assertTrue(d.getStart().findViewById(R.id.mapDireccion).isShown());
		// The trip bar's text is gone from the layout entirely, not just hidden.
		assertNull(d.getStart().findViewById(R.id.barraViajeTexto));
	}

	private ViajesHistorial fila(long idViaje) {
		// An unknown id gives an empty row rather than null, as BaseDeDatosTest checks.
		return new DbViajesHistorial().getViaje(idViaje);
	}

	private boolean notificado(String titulo) {
		NotificationManager nm = (NotificationManager) d.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
		// Passes if any notification posted so far carries exactly this title.
		for (Notification nota : shadowOf(nm).getAllNotifications())
			if (titulo.equals(nota.extras.getString(Notification.EXTRA_TITLE)))
				return true;
		return false;
	}

	private String texto(int id) {
		return ((TextView) d.buscar(id)).getText().toString();
	}

	private GoogleMap mapa() {
		return ((MapView) d.getStart().findViewById(R.id.mapview)).getMap();
	}

	private Marker marcadorPasajero() {
		// The passenger marker is picked out by its orange GPS icon; marcadoresTaxi uses
		// icon_taxi2 the same way.
		for (Marker m : mapa().getMarkers())
			if (m.getIcon().getResourceId() == R.drawable.gps_icon_orange)
				return m;
		throw new AssertionError("No está el marcador del pasajero");
	}

	private List<Marker> marcadoresTaxi() {
		List<Marker> taxis = new java.util.ArrayList<>();
		for (Marker m : mapa().getMarkers())
			if (m.getIcon().getResourceId() == R.drawable.icon_taxi2)
				taxis.add(m);
		return taxis;
	}

	private Marker marcadorTaxi() {
		List<Marker> taxis = marcadoresTaxi();
		assertEquals(1, taxis.size());
		return taxis.get(0);
	}
}

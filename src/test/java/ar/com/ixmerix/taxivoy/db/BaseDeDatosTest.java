/*
 * Checks the local database classes without any screen: how many history rows are kept and in what
 * order, the cancelled flag, lookups of unknown rows, favorites lookup and order, and settings
 * with their defaults. Each test first runs Start.crearTablas. History rows come from viaje, which
 * uses the id as the date.
 */
package ar.com.ixmerix.taxivoy.db;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;

@RunWith(RobolectricTestRunner.class)
public class BaseDeDatosTest {
	private final DbViajesHistorial historial = new DbViajesHistorial();

	@Before
	public void crearTablas() {
		Start.crearTablas();
	}

	private ViajesHistorial viaje(long idViaje, boolean cancelado) {
		ViajesHistorial v = new ViajesHistorial();
		v.setIdViaje(idViaje);
		// Using the id as the date makes a larger id the newer trip. Inserting 500 and then 200
		// still leaves 500 as the last trip.
		v.setFecha(idViaje);
		v.setCalle("Mitre");
		v.setAltura(100);
		v.setCancelado(cancelado);
		v.setEstado("P");
		historial.insertar(v);
		return v;
	}

	@Test
	public void historialConservaLosUltimosViajes() {
		for (int i = 1; i <= 35; i++) {
			viaje(i, false);
		}
		ArrayList<ViajesHistorial> viajes = historial.getViajes();
		// Of 35 inserted trips, 31 remain, newest first: ids 35 down to 5. The four oldest (1 to
		// 4) are dropped, so reading id 4 gives an empty row, not null.
		assertEquals(31, viajes.size());
		assertEquals(35, viajes.get(0).getIdViaje());
		assertEquals(5, viajes.get(30).getIdViaje());
		assertNull(historial.getViaje(4).getCalle());
	}

	@Test
	public void historialCanceladoSeLeeBien() {
		ViajesHistorial cancelado = viaje(10, true);
		ViajesHistorial vivo = viaje(11, false);
		assertTrue(historial.getViaje(10).isCancelado());
		assertFalse(historial.getViaje(11).isCancelado());
		// Newest first, so 11 is at index 0 and the cancelled 10 at index 1.
		assertFalse(historial.getViajes().get(0).isCancelado());
		assertTrue(historial.getViajes().get(1).isCancelado());
		cancelado.setCancelado(false);
		vivo.setCancelado(true);
		vivo.setEstado("C");
		// Updating must overwrite both the cancelled flag and the state of an existing row.
		historial.actualizar(cancelado);
		historial.actualizar(vivo);
		assertFalse(historial.getViaje(10).isCancelado());
		assertTrue(historial.getViaje(11).isCancelado());
		assertEquals("C", historial.getViaje(11).getEstado());
	}

	@Test
	public void historialUltimoViajeDesconocidoYBorrar() {
		viaje(500, false);
		viaje(200, false);
		assertEquals(500, historial.getUltimoViaje().getIdViaje());
		ViajesHistorial desconocido = historial.getViaje(999);
		// An unknown id yields an object with id 0 and a null street, not null.
		assertEquals(0, desconocido.getIdViaje());
		assertNull(desconocido.getCalle());
		// borrarViaje reports true only when a row was actually deleted; a repeat returns false.
		assertTrue(historial.borrarViaje(500));
		assertFalse(historial.borrarViaje(500));
		assertEquals(200, historial.getUltimoViaje().getIdViaje());
	}

	@Test
	public void favoritosBuscarOrdenarYBorrar() {
		DbFavoritos favoritos = new DbFavoritos();
		// Rows inserted out of order come back sorted by street and then height: Mitre 30, Mitre
		// 500, O'Higgins 120. The single quote in O'Higgins is also used for the lookup by street.
		String[] calles = { "Mitre", "O'Higgins", "Mitre" };
		int[] alturas = { 500, 120, 30 };
		for (int i = 0; i < 3; i++) {
			Favoritos f = new Favoritos();
			f.setCalle(calles[i]);
			f.setAltura(alturas[i]);
			f.setDetalle("casa " + i);
			favoritos.insertar(f);
		}
		ArrayList<Favoritos> lista = favoritos.getFavoritos();
		assertEquals(30, lista.get(0).getAltura());
		assertEquals(500, lista.get(1).getAltura());
		assertEquals("O'Higgins", lista.get(2).getCalle());
		assertEquals("casa 1", favoritos.getFavorito("O'Higgins", 120).getDetalle());
		assertNull(favoritos.getFavorito("O'Higgins", 121).getCalle());
		// The id of Mitre 500 (casa 0) is used for the lookup by id and then for deletion.
		int id = lista.get(1).getId();
		assertEquals("casa 0", favoritos.getFavorito(id).getDetalle());
		assertNull(favoritos.getFavorito(999).getCalle());
		assertTrue(favoritos.borrar(id));
		assertFalse(favoritos.borrar(id));
		assertEquals(2, favoritos.getFavoritos().size());
	}

	@Test
	public void configuracionValoresPorDefecto() {
		Configuracion conf = StartApplication.getConfiguracion();
		assertEquals("http://fleet-server.example:8098/webservices", conf.getString("ipServidor"));
		assertEquals(2, conf.getInt("idAplicacion"));
		assertTrue(conf.getBoolean("ConfiguracionGpsInicio"));
		assertTrue(conf.getBoolean("BorrarTablas"));
		assertEquals(0, conf.getLong("fechatoken"));
		assertEquals(0, conf.getDouble("latitud"), 0);
		// Sizes are read by index; index 7 is expected to give 20, like index 1.
		assertEquals(15, conf.getLetra(0));
		assertEquals(20, conf.getLetra(1));
		assertEquals(25, conf.getLetra(2));
		assertEquals(20, conf.getLetra(7));
	}

	@Test
	public void configuracionGuardaValores() {
		Configuracion conf = StartApplication.getConfiguracion();
		conf.setString("usuario", "ana@correo.com");
		conf.setInt("idAplicacion", 12);
		conf.setBoolean("ConfiguracionGpsInicio", false);
		conf.setLong("fechatoken", 1700000000123L);
		conf.setDouble("latitud", -32.94623456789);
		assertEquals("ana@correo.com", conf.getString("usuario"));
		assertEquals(12, conf.getInt("idAplicacion"));
		assertFalse(conf.getBoolean("ConfiguracionGpsInicio"));
		assertEquals(1700000000123L, conf.getLong("fechatoken"));
		// The latitude comes back as the float-rounded input, so digits beyond float precision are
		// not kept.
		assertEquals((float) -32.94623456789, conf.getDouble("latitud"), 0);
		// Reading a key that was never set throws ArrayIndexOutOfBoundsException instead of
		// returning a default.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> conf.getString("noRegistrada"));
	}
}

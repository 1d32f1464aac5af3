/*
 * Tests helpers that share the Configuracion from StartApplication. AuthTokenGuardar stores a
 * login response's token, licence id and save time, or rejects the response. Http posts form data
 * and tells an error answer apart from a failed connection. Fecha and StringFunctions format dates
 * and split or check text.
 */
package ar.com.ixmerix.taxivoy.utiles;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.StartApplication;

@RunWith(RobolectricTestRunner.class)
public class UtilesTest {
	private final Configuracion conf = StartApplication.getConfiguracion();

	@Test
	public void authTokenGuardado() {
		long antes = System.currentTimeMillis();
		assertTrue(new AuthTokenGuardar("{\"Status\":\"OK\",\"AuthToken\":\"tok1\",\"IdLicencia\":\"7\"}").guardar());
		assertEquals("tok1", conf.getString("authtoken"));
		assertEquals("7", conf.getString("idLicencia"));
		long fecha = conf.getLong("fechatoken");
		assertTrue(fecha >= antes && fecha <= System.currentTimeMillis());
		// This response has no IdLicencia, so the token is replaced but the earlier licence id "7"
		// stays.
		assertTrue(new AuthTokenGuardar("{\"Status\":\"OK\",\"AuthToken\":\"tok2\"}").guardar());
		assertEquals("tok2", conf.getString("authtoken"));
		assertEquals("7", conf.getString("idLicencia"));
	}

	@Test
	public void authTokenRechazado() {
		// Rejected inputs are a missing AuthToken, a Status other than OK, empty text and
		// malformed JSON; none of them writes to the configuration.
		assertFalse(new AuthTokenGuardar("{\"Status\":\"OK\",\"IdLicencia\":\"7\"}").guardar());
		assertFalse(new AuthTokenGuardar("{\"Status\":\"E1\",\"AuthToken\":\"tok\"}").guardar());
		assertFalse(new AuthTokenGuardar("").guardar());
		assertFalse(new AuthTokenGuardar("{").guardar());
		assertEquals("", conf.getString("authtoken"));
		assertEquals(0, conf.getLong("fechatoken"));
		assertEquals("", conf.getString("idLicencia"));
	}

	@Test
	public void httpEnviaYRecibe() throws Exception {
		String[] recibido = new String[2];
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records the request method and body, and answers the same JSON with status 200 only for
		// path /ok and 500 for any other path.
		servidor.createContext("/", ex -> {
			recibido[0] = ex.getRequestMethod();
			recibido[1] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] respuesta = "{\"Status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 500, respuesta.length);
			ex.getResponseBody().write(respuesta);
			ex.close();
		});
		servidor.start();
		try {
			String url = "http://127.0.0.1:" + servidor.getAddress().getPort();
			// Http adds this IMEI as the UUID parameter at the end of the posted body, which the
			// body assertion checks.
			conf.setString("IMEI", "imei-123");
			Http http = new Http();
			assertEquals("{\"Status\":\"OK\"}", http.downloadString(url + "/ok", "Usuario=ana&Password=x", null));
			assertEquals("POST", recibido[0]);
			assertEquals("Usuario=ana&Password=x&UUID=imei-123", recibido[1]);
			// A 500 status yields an empty string, yet isErrorDeConexion stays false because the
			// server did answer.
			assertEquals("", http.downloadString(url + "/error", "a=1", null));
			assertFalse(http.isErrorDeConexion());
		} finally {
			servidor.stop(0);
		}
	}

	@Test
	public void httpSinConexion() throws Exception {
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
		// so the connection fails and isErrorDeConexion turns true.
		ServerSocket socket = new ServerSocket(0);
		int puerto = socket.getLocalPort();
		socket.close();
		Http http = new Http();
		assertEquals("", http.downloadString("http://127.0.0.1:" + puerto + "/x", "a=1", null));
		assertTrue(http.isErrorDeConexion());
	}

	@Test
	public void fechaFormateada() {
		// GregorianCalendar months are zero-based, so 2 is March and 11 is December. The 2 seconds
		// are dropped by getFechaFormateada but kept by dateToString with true.
		long marzo = new GregorianCalendar(2024, 2, 5, 9, 7, 2).getTimeInMillis();
		long diciembre = new GregorianCalendar(2023, 11, 25, 18, 45).getTimeInMillis();
		assertEquals("05/03/2024 09:07", Fecha.getFechaFormateada(marzo));
		assertEquals("05/03/2024", Fecha.getFechaFormateada(marzo, false));
		assertEquals("25/12/2023 18:45", Fecha.getFechaFormateada(diciembre));
		assertEquals("09:07", Fecha.getHoraFormateada(marzo));
		assertEquals("18:45", Fecha.getHoraFormateada(diciembre));
		// The day part [1-9]\d? accepts no leading zero while the month must have two digits, so
		// getFechaActual is expected to leave the day unpadded, unlike the "05" from
		// getFechaFormateada.
		String fecha = "[1-9]\\d?/(0[1-9]|1[0-2])/20\\d\\d";
		assertTrue(Fecha.getFechaActual(false).matches(fecha));
		assertTrue(Fecha.getFechaActual(true).matches(fecha + " [0-2]\\d:[0-5]\\d:[0-5]\\d"));
	}

	@Test
	public void funcionesDeTexto() {
		// Empty fields are kept, the trailing one too, whereas String.split would drop trailing
		// empties.
		assertArrayEquals(new String[] { "a", "", "b" }, StringFunctions.split("a,,b", ","));
		assertArrayEquals(new String[] { "a", "b", "" }, StringFunctions.split("a,b,", ","));
		assertArrayEquals(new String[] { "abc" }, StringFunctions.split("abc", ","));
		long marzo = new GregorianCalendar(2024, 2, 5, 9, 7, 2).getTimeInMillis();
		assertEquals("05/03/2024 09:07:02", StringFunctions.dateToString(marzo, true));
		assertEquals("05/03/2024", StringFunctions.dateToString(marzo, false));
		assertFalse(StringFunctions.isInteger(null));
		// 3000000000 is all digits but above Integer.MAX_VALUE (2147483647), so it is not an
		// integer.
		assertFalse(StringFunctions.isInteger("3000000000"));
		assertFalse(StringFunctions.isInteger("12a"));
		assertTrue(StringFunctions.isInteger("-42"));
	}
}

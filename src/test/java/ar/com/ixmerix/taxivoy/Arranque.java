package ar.com.ixmerix.taxivoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Arranca la app en Robolectric como lo haría Android, con el servidor de despacho de prueba, y
 * muestra la pantalla que queda. Se corre con el comando del README; no es parte de los tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
	@Test
	public void arrancar() throws Exception {
		Dispositivo dispositivo = new Dispositivo();
		// terminar runs even when abrir throws, for example on the presentación timeout, so the
		// dispatch server is stopped either way.
		try {
			dispositivo.abrir();
			System.out.println("Servidor de despacho: " + dispositivo.getServidor().getUrl());
			System.out.println("Pantalla:");
			System.out.println(dispositivo.pantalla());
		} finally {
			dispositivo.terminar();
		}
	}
}

/*
 * Checks that the street autocomplete adapter starts showing suggestions at the fourth typed
 * letter. With three letters it is invalidated and empty. With four it lists two streets with
 * their ids. A local dispatch server is started first, and its URL and a registered user's auth
 * token are put in the shared configuration, so the adapter's requests reach that server.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.StartApplication;
import ar.com.ixmerix.taxivoy.servidor.ServidorDespacho;

@RunWith(RobolectricTestRunner.class)
public class CallesTest {
	/**
	 * Polls up to 250 times, running pending main-looper tasks and sleeping 20 ms each time, so it
	 * waits about 5 seconds at most. On timeout it returns quietly and the next assertion fails.
	 */
	private static void esperar(BooleanSupplier condicion) throws InterruptedException {
		for (int i = 0; i < 250 && !condicion.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void callesSugeridasDesdeLaCuartaLetra() throws Exception {
		ServidorDespacho servidor = new ServidorDespacho().iniciar();
		try {
			Configuracion conf = StartApplication.getConfiguracion();
			conf.setString("ipServidor", servidor.getUrl());
			conf.setString("authtoken", servidor.agregarUsuario("ana@correo.com", "clave1", "Ana", "341555"));
			Activity actividad = Robolectric.buildActivity(Activity.class).setup().get();
			EditText calle = new EditText(actividad);
			CallesAutoCompleteAdapter calles = new CallesAutoCompleteAdapter(actividad, android.R.layout.simple_list_item_1, calle);
			// A one-element array lets the anonymous observer set a flag that the lambda and the
			// assertions read, since captured locals must be effectively final.
			boolean[] sinResultados = new boolean[1];
			calles.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onInvalidated() {
					sinResultados[0] = true;
				}
			});
			calle.setText("Ave");
			esperar(() -> sinResultados[0]);
			assertTrue(sinResultados[0]);
			assertEquals(0, calles.getCount());
			calle.setText("Aven");
			esperar(() -> calles.getCount() > 0);
			assertEquals(2, calles.getCount());
			assertEquals("Avenida Francia", calles.getItem(0));
			assertEquals(5, calles.getItemId(0));
			assertEquals("Avenida Pellegrini", calles.getItem(1));
			assertEquals(6, calles.getItemId(1));
			// Position 2 is past the two suggestions, and the adapter answers -1 for it.
			assertEquals(-1, calles.getItemId(2));
		} finally {
			// Stopping in finally shuts the server down even when an assertion fails.
			servidor.detener();
		}
	}
}

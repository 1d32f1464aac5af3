/*
 * Checks that GpsServicio registers a location listener when created and removes it when
 * destroyed, by looking at the listeners Robolectric's shadow LocationManager records.
 */
package ar.com.ixmerix.taxivoy.servicios;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GpsServicioTest {

	@Test
	public void alDestruirseDejaDeEscucharLasPosiciones() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		ServiceController<GpsServicio> servicio = Robolectric.buildService(GpsServicio.class).create();
		// Any listener present right after create() shows that creation registered one; destroy()
		// must then leave the list empty.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// Android lo destruye al desenlazarlo, sin que nadie llame a stopService()
		servicio.destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}
}

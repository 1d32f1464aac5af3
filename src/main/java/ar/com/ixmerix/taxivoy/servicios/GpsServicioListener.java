/*
 * Callback through which GpsServicio hands each new location fix to its client.
 */
package ar.com.ixmerix.taxivoy.servicios;

import android.location.Location;

public interface GpsServicioListener {

	public void onLocationChange(Location loc);

}

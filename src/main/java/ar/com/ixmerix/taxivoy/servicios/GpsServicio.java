/*
 * Service that clients bind to in order to track the device location from both the network and GPS
 * providers. onCreate builds the two listeners before gpsConfigurar registers them, because
 * registration needs them to exist. Both listeners write the shared lastLocation and forward each
 * fix to the single GpsServicioListener. A GPS fix unregisters the network listener, so the
 * coarser source stops once the finer one reports. Clients bind, get the service through
 * GpsBinder.getService, then set their listener or poll getLastLocation; onDestroy removes both
 * registrations.
 */
package ar.com.ixmerix.taxivoy.servicios;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.utiles.StringFunctions;

import java.util.Date;

public class GpsServicio extends Service {

	private final IBinder mBinder = new GpsBinder();
	private LocationManager locationManager;
	private Location lastLocation;
	private String providerFine = null;
	private String providerCoarse = null;
	private GpsServicioListener gpsServicioListener = null;
	/**
	 * Read by the coarse listener; while it is false, the first network fix unregisters that
	 * listener.
	 */
	private boolean primera;

	@Override
	public void onCreate() {
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		this.providerFine = LocationManager.GPS_PROVIDER;
		this.providerCoarse = LocationManager.NETWORK_PROVIDER;

		coarseListener = new LocationListener() {
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}

			public void onLocationChanged(Location location) {
				if (primera) {
					return;
				} else {
					// With primera false, network updates stop being requested after this first
					// fix, which is still recorded and forwarded below.
					locationManager.removeUpdates(coarseListener);
				}
				// lastLocation is kept even without a listener, for getLastLocation.
				lastLocation = location;
				if (gpsServicioListener != null) {
					gpsServicioListener.onLocationChange(location);
				}
			}
		};

		fineListener = new LocationListener() {
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}

			public void onLocationChanged(Location location) {

				// Once GPS answers, network updates are dropped so later network fixes no longer
				// replace GPS fixes in lastLocation.
				if (coarseListener != null) {
					locationManager.removeUpdates(coarseListener);
				}

				lastLocation = location;
				if (gpsServicioListener != null) {
					gpsServicioListener.onLocationChange(location);
				}
			}
		};
		Start.log("Iniciando GpsServicio.oncreate()");

		this.gpsConfigurar();

	}

	/**
	 * The null checks let this run even if onCreate has not set the manager or the listeners.
	 */
	public void stopService() {
		if (locationManager != null) {
			if (coarseListener != null) {
				locationManager.removeUpdates(coarseListener);
				Start.log("locationManager.remove coarselistener");
			}

			if (fineListener != null) {
				locationManager.removeUpdates(fineListener);
				Start.log("locationManager.remove finelistener");
			}
		}
	}

	private LocationListener coarseListener;
	private LocationListener fineListener;

	/**
	 * Android destroys the service once it is unbound, whether or not stopService() was called.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopService();
	}

	private void gpsConfigurar() {

		Start.log("providerCoarse=" + this.providerCoarse + ",providerFine=" + this.providerFine);
		// Register the listener with the Location Manager to receive location
		// updates

		if (this.providerCoarse != null && this.locationManager.getAllProviders().contains(this.providerCoarse)) {

			try {
				if (coarseListener != null) {

					// removeUpdates before requestLocationUpdates keeps a listener from being
					// registered twice if this runs again; zero time and distance ask for every
					// update the provider gives.
					this.locationManager.removeUpdates(coarseListener);
					this.locationManager.requestLocationUpdates(this.providerCoarse, 0, 0, coarseListener);
				}
			} catch (Exception e) {
				Start.log("GpsServicio.gpsConfigurar", e);
			}
		}

		if (this.providerFine != null && this.locationManager.getAllProviders().contains(this.providerFine)) {
			this.locationManager.removeUpdates(fineListener);
			this.locationManager.requestLocationUpdates(this.providerFine, 0, 0, fineListener);
			Start.log("ActivoGPS," + StringFunctions.dateToString(new Date().getTime(), true));
		}
	}

	/**
	 * Handed to binding clients so they can call this service's methods directly.
	 */
	public class GpsBinder extends Binder {
		public GpsServicio getService() {
			return GpsServicio.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Devuelve la última Locación conocida. Si todavía no obtuvo una locación
	 * devuelve null.
	 */
	public Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * Only one listener is held: a new call replaces the previous one, and null stops forwarding
	 * while lastLocation keeps updating.
	 */
	public void setOnLocationChangeListener(GpsServicioListener gpsl) {
		this.gpsServicioListener = gpsl;
	}

}

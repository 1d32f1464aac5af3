// Stand-in for the Google Play services class com.google.android.gms.maps.CameraUpdateFactory,
// written for this project: makes the CameraUpdates the app passes to GoogleMap.moveCamera and
// GoogleMap.animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Works uninitialised; the library throws until maps are initialised.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		if (position == null)
			throw new NullPointerException("position must not be null");
		return new CameraUpdate(position, null, 0);
	}

	/** Centres on the bounds with a zoom that fits them, leaving padding pixels on each side. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		if (bounds == null)
			throw new NullPointerException("bounds must not be null");
		return new CameraUpdate(null, bounds, padding);
	}
}

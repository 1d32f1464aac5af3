// Stand-in for the Google Play services class com.google.android.gms.maps.CameraUpdate, written for
// this project: a pending camera change, either to a given CameraPosition or to fit a
// LatLngBounds (its centre, with a rough Web-Mercator zoom that fits the box into the view).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;

	private final CameraPosition position;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
		this.position = position;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The camera position this update leads to on a view of the given size in pixels. */
	CameraPosition resolve(int width, int height) {
		if (position != null)
			return position;
		LatLng sw = bounds.southwest;
		LatLng ne = bounds.northeast;
		double lngSpan = ne.longitude - sw.longitude;
		if (lngSpan < 0)
			lngSpan += 360.0;
		double latSpan = mercatorY(ne.latitude) - mercatorY(sw.latitude);
		double w = Math.max(1, width - 2 * padding);
		double h = Math.max(1, height - 2 * padding);
		// At zoom z the world is 256 * 2^z pixels wide, i.e. 256 * 2^z / 360 pixels per degree.
		double zx = log2(w * 360.0 / (256.0 * Math.max(lngSpan, 1e-9)));
		double zy = log2(h * 360.0 / (256.0 * Math.max(latSpan, 1e-9)));
		float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zx, zy)));
		return new CameraPosition(bounds.getCenter(), zoom);
	}

	/** Web-Mercator vertical coordinate of a latitude, in "degrees" comparable to longitude. */
	static double mercatorY(double latitude) {
		double lat = Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude)));
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + lat / 2)));
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}
}

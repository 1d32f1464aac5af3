// Stand-in for the Google Play services class
// com.google.android.gms.maps.model.BitmapDescriptorFactory, written for this project: it wraps a
// drawable resource id in a BitmapDescriptor without loading the image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}

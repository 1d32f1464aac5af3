// Stand-in for the Google Play services class com.google.android.gms.maps.model.BitmapDescriptor,
// written for this project: it only holds the drawable resource id of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}

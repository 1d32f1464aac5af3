// Stand-in for the Google Play services class com.google.android.gms.maps.model.LatLngBounds,
// written for this project: a latitude/longitude box given by its south-west and north-east
// corners. Boxes crossing the 180th meridian are not handled by the Builder.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		// The corners are not checked; the library throws IllegalArgumentException when the
		// north-east latitude is below the south-west one.
		if (southwest == null || northeast == null)
			throw new NullPointerException("corners must not be null");
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/** The middle of the box (plain average of latitudes and of longitudes). */
	public LatLng getCenter() {
		double lng = (southwest.longitude + northeast.longitude) / 2.0;
		if (southwest.longitude > northeast.longitude)
			lng += 180.0; // the box crosses the 180th meridian
		return new LatLng((southwest.latitude + northeast.latitude) / 2.0, lng);
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	/** Grows a box to hold every included point. */
	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY;
		private double east = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		/** Throws IllegalStateException if no point was included. */
		public LatLngBounds build() {
			if (south > north)
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}

// Stand-in for the Google Play services class com.google.android.gms.maps.model.CircleOptions,
// written for this project: builder-style description of a circle (centre, radius in metres,
// outline colour) to add to a GoogleMap.
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class CircleOptions {
	private LatLng center;
	private double radius;
	private int strokeColor = Color.BLACK;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		this.strokeColor = color;
		return this;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public int getStrokeColor() {
		return strokeColor;
	}
}

// Stand-in for the Google Play services class com.google.android.gms.maps.model.Circle, written for
// this project: a circle on a GoogleMap whose radius (metres) can change. The map that creates it
// overrides the protected hooks to redraw and to forget removed circles.
package com.google.android.gms.maps.model;

public class Circle {
	/**
	 * The centre is fixed here, whereas the library's Circle has setCenter.
	 */
	private final LatLng center;
	private final int strokeColor;
	private double radius;
	private boolean removed;

	public Circle(CircleOptions options) {
		center = options.getCenter();
		strokeColor = options.getStrokeColor();
		radius = options.getRadius();
	}

	public LatLng getCenter() {
		return center;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
		changed();
	}

	/** Takes the circle off its map; later calls do nothing. */
	public void remove() {
		if (removed)
			return;
		removed = true;
		removed();
	}

	/** Called after a visible change; the owning map redraws. */
	protected void changed() {
	}

	/** Called once, when remove() takes the circle off the map. */
	protected void removed() {
	}
}

// Stand-in for the Google Play services class com.google.android.gms.maps.model.Marker, written for
// this project: a marker on a GoogleMap that keeps its position, texts, icon, draggable flag and
// whether its info window is shown. The map that creates it overrides the protected hooks to
// redraw, to forget removed markers and to consult its InfoWindowAdapter.
package com.google.android.gms.maps.model;

public class Marker {
	private LatLng position;
	/**
	 * Title and snippet are fixed at creation here, whereas the library's Marker also has setTitle
	 * and setSnippet.
	 */
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;
	private boolean draggable;
	private boolean infoWindowShown;
	private boolean removed;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
		icon = options.getIcon();
		draggable = options.isDraggable();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		changed();
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	/** Marks the info window shown (ignored once the marker is removed). */
	public void showInfoWindow() {
		if (removed)
			return;
		infoWindowShown = true;
		infoWindowShown();
		changed();
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		changed();
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	/** Takes the marker off its map; later calls do nothing. */
	public void remove() {
		if (removed)
			return;
		removed = true;
		infoWindowShown = false;
		removed();
	}

	/** Called after a visible change; the owning map redraws. */
	protected void changed() {
	}

	/** Called once, when remove() takes the marker off the map. */
	protected void removed() {
	}

	/** Called when showInfoWindow() makes the info window shown. */
	protected void infoWindowShown() {
	}
}

// Stand-in for the Google Play services class com.google.android.gms.maps.GoogleMap, written for
// this project. It keeps what the app gives it (markers, circles, listeners, info-window adapter,
// UI settings and camera position) without drawing real map tiles. The camera starts at world
// zoom (target 0,0, zoom 2); camera moves take effect at once and then tell the camera-change
// listener. getMarkers/getCircles let a caller see the map's contents, and performLongClick and
// dragMarker let a caller act on the map as a user would.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	/** View size assumed for camera fitting while the map view has no layout yet. */
	private static final int DEFAULT_WIDTH = 480;
	private static final int DEFAULT_HEIGHT = 800;

	private final View view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private final List<Circle> circles = new ArrayList<>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
	private OnMarkerDragListener markerDragListener;
	private OnMapLongClickListener longClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private InfoWindowAdapter infoWindowAdapter;
	private boolean askingAdapter;

	/** view is redrawn after every change; it may be null. */
	GoogleMap(View view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options) {
			@Override
			protected void changed() {
				redraw();
			}

			@Override
			protected void removed() {
				markers.remove(this);
				redraw();
			}

			@Override
			protected void infoWindowShown() {
				onInfoWindowShown(this);
			}
		};
		markers.add(marker);
		redraw();
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options) {
			@Override
			protected void changed() {
				redraw();
			}

			@Override
			protected void removed() {
				circles.remove(this);
				redraw();
			}
		};
		circles.add(circle);
		redraw();
		return circle;
	}

	/** The markers now on the map, oldest first (a snapshot that cannot be modified). */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<>(markers));
	}

	/** The circles now on the map, oldest first (a snapshot that cannot be modified). */
	public List<Circle> getCircles() {
		return Collections.unmodifiableList(new ArrayList<>(circles));
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		longClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		// A view with no layout yet falls back to 480x800. The library throws
		// IllegalStateException for a bounds update made before layout.
		int width = view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_WIDTH;
		int height = view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_HEIGHT;
		camera = update.resolve(width, height);
		redraw();
		if (cameraChangeListener != null)
			cameraChangeListener.onCameraChange(camera);
	}

	/** Same as moveCamera: there is no animation. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** Acts as a user's long press on the map at point: tells the long-click listener. */
	public void performLongClick(LatLng point) {
		if (longClickListener != null)
			longClickListener.onMapLongClick(point);
	}

	/**
	 * Acts as a user dragging marker to point: drag start, new position, drag, drag end. A marker
	 * that is not draggable or not on this map is left alone and false is answered.
	 */
	public boolean dragMarker(Marker marker, LatLng point) {
		if (!markers.contains(marker) || !marker.isDraggable())
			return false;
		if (markerDragListener != null)
			markerDragListener.onMarkerDragStart(marker);
		marker.setPosition(point);
		if (markerDragListener != null) {
			markerDragListener.onMarkerDrag(marker);
			markerDragListener.onMarkerDragEnd(marker);
		}
		return true;
	}

	/** Only one info window is shown at a time; the adapter is asked for its view once per showing. */
	private void onInfoWindowShown(Marker marker) {
		for (Marker other : new ArrayList<>(markers))
			if (other != marker && other.isInfoWindowShown())
				other.hideInfoWindow();
		// The adapter may hide and show the marker again; those nested calls do not ask again.
		if (infoWindowAdapter != null && !askingAdapter) {
			askingAdapter = true;
			try {
				if (infoWindowAdapter.getInfoWindow(marker) == null)
					infoWindowAdapter.getInfoContents(marker);
			} finally {
				askingAdapter = false;
			}
		}
	}

	private void redraw() {
		if (view != null)
			view.postInvalidate();
	}
}

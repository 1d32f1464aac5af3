// Stand-in for the Google Play services class com.google.android.gms.maps.MapView, written for this
// project: a FrameLayout usable in layouts that hands out one GoogleMap and draws a placeholder
// map - a light background with the map's circles as outlines and its markers as dots (with the
// title of the marker whose info window is shown), placed by Web-Mercator projection around the
// camera target.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
	private static final int BACKGROUND = Color.rgb(233, 229, 220);
	/** Metres per degree of longitude at the equator. */
	private static final double METRES_PER_DEGREE = 111320.0;

	private final GoogleMap map = new GoogleMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	/** Lifecycle forwarding; nothing to restore. */
	public void onCreate(Bundle savedInstanceState) {
	}

	/** Lifecycle forwarding; redraws the map. */
	public void onResume() {
		invalidate();
	}

	/** Lifecycle forwarding; nothing to stop. */
	public void onPause() {
	}

	/** Lifecycle forwarding; nothing to release. */
	public void onDestroy() {
	}

	/** The map shown by this view; always the same instance. */
	public GoogleMap getMap() {
		// Never null here, unlike the library, whose getMap can give null when the map is not
		// available.
		return map;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		CameraPosition camera = map.getCameraPosition();
		float density = getResources().getDisplayMetrics().density;
		// Pixels per degree of longitude (and per Mercator "degree" of latitude).
		double scale = 256.0 * Math.pow(2, camera.zoom) / 360.0;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
		for (Circle circle : map.getCircles()) {
			LatLng c = circle.getCenter();
			double metresPerDegree = METRES_PER_DEGREE * Math.cos(Math.toRadians(c.latitude));
			paint.setColor(circle.getStrokeColor());
			canvas.drawCircle(x(c, camera, scale), y(c, camera, scale), (float) (circle.getRadius() / metresPerDegree * scale), paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(14 * density);
		for (Marker marker : map.getMarkers()) {
			LatLng p = marker.getPosition();
			float x = x(p, camera, scale);
			float y = y(p, camera, scale);
			paint.setColor(marker.isDraggable() ? Color.rgb(255, 128, 0) : Color.rgb(200, 40, 40));
			canvas.drawCircle(x, y, 8 * density, paint);
			String text = marker.getTitle() != null ? marker.getTitle() : marker.getSnippet();
			if (marker.isInfoWindowShown() && text != null) {
				paint.setColor(Color.BLACK);
				canvas.drawText(text, x + 10 * density, y - 10 * density, paint);
			}
		}
	}

	private float x(LatLng p, CameraPosition camera, double scale) {
		return (float) (getWidth() / 2.0 + (p.longitude - camera.target.longitude) * scale);
	}

	private float y(LatLng p, CameraPosition camera, double scale) {
		return (float) (getHeight() / 2.0 - (CameraUpdate.mercatorY(p.latitude) - CameraUpdate.mercatorY(camera.target.latitude)) * scale);
	}
}

// Stand-in for the Google Play services class com.google.android.gms.maps.UiSettings, written for
// this project. It only remembers whether zoom controls are wanted; nothing is drawn for them.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}
}

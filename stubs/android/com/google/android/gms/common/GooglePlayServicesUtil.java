// Stand-in for the Google Play services class com.google.android.gms.common.GooglePlayServicesUtil,
// written for this project. It always reports that the device has the services.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/** Always answers ConnectionResult.SUCCESS. */
	public static int isGooglePlayServicesAvailable(Context context) {
		// The context is ignored; the library checks the device.
		return ConnectionResult.SUCCESS;
	}
}

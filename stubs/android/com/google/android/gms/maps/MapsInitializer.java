// Stand-in for the Google Play services class com.google.android.gms.maps.MapsInitializer, written
// for this project. There is nothing to initialise, so it does nothing and reports success.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	/** Does nothing; answers ConnectionResult.SUCCESS. */
	public static int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}

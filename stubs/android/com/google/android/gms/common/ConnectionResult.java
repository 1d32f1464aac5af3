// Stand-in for the Google Play services class com.google.android.gms.common.ConnectionResult,
// written for this project. Only the result code the app compares against is defined.
package com.google.android.gms.common;

public final class ConnectionResult {

	/** The services are present and usable. */
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}

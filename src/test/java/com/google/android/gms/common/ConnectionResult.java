package com.google.android.gms.common;

/** Test double of Play Services' result codes. */
public class ConnectionResult {

	/**
	 * The value GooglePlayServicesUtil reports when info is set.
	 */
	public static final int SUCCESS = 0;
}

package com.google.android.gms.common;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/** Test double of Play Services: it is there only while a test hands in an advertising ID answer. */
public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// Only a set info makes this SUCCESS. With info null it returns 1.
		return AdvertisingIdClient.info == null ? 1 : ConnectionResult.SUCCESS;
	}
}

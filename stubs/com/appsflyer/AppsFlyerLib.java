/*
 * Stand-in for the AppsFlyer SDK: it only logs the calls.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

	private static String key;

	public static void setAppsFlyerKey(String developerKey) {
		key = developerKey;
	}

	public static void sendTracking(Context context) {
		Log.i("AppsFlyerLib", "sendTracking " + key);
	}
}

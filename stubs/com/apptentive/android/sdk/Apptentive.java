/*
 * Stand-in for the Apptentive SDK: it logs the calls; no interaction is configured here, so
 * engage shows nothing and answers false.
 */
package com.apptentive.android.sdk;

import android.app.Activity;
import android.util.Log;

public class Apptentive {

	public static boolean engage(Activity activity, String event) {
		Log.i("Apptentive", "engage " + event);
		return false;
	}

	public static void onStart(Activity activity) {
		Log.i("Apptentive", "onStart");
	}

	public static void onStop(Activity activity) {
		Log.i("Apptentive", "onStop");
	}
}

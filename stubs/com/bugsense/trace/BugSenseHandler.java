/*
 * Stand-in for the BugSense crash SDK: it only logs the session calls.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i("BugSenseHandler", "initAndStartSession " + apiKey);
	}

	public static void closeSession(Context context) {
		Log.i("BugSenseHandler", "closeSession");
	}
}

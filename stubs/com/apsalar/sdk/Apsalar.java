/*
 * Stand-in for the Apsalar SDK: it only logs the session call.
 */
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

public class Apsalar {

	public static void startSession(Context context, String apiKey, String secret) {
		Log.i("Apsalar", "startSession " + apiKey);
	}
}

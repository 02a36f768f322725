/*
 * Stand-in for the HasOffers MobileAppTracker SDK: it only logs the calls.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {

	private static MobileAppTracker instance;

	public static void init(Context context, String advertiserId, String conversionKey) {
		Log.i("MobileAppTracker", "init " + advertiserId + " " + conversionKey);
		instance = new MobileAppTracker();
	}

	public static MobileAppTracker getInstance() {
		return instance;
	}

	public void setReferralSources(Activity activity) {
		Log.i("MobileAppTracker", "setReferralSources");
	}

	public void measureSession() {
		Log.i("MobileAppTracker", "measureSession");
	}
}

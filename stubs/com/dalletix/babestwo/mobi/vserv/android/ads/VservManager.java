/*
 * Stand-in for the ad service's VservManager: the ad service is not rebuilt. displayAd opens
 * VservAdActivity, a plain placeholder ad, for result with request code 888.
 */
package com.dalletix.babestwo.mobi.vserv.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class VservManager {

	private static final String TAG = "VservManager";
	private static final int AD_REQUEST_CODE = 888;

	private static VservManager instance;

	private final Context context;
	private AdPosition showAt = AdPosition.START;

	private VservManager(Context context) {
		this.context = context;
	}

	public static VservManager getInstance(Context context) {
		if (instance == null || instance.context != context)
			instance = new VservManager(context);
		return instance;
	}

	public void setCacheNextAd(boolean cacheNextAd) {
		Log.i(TAG, "setCacheNextAd " + cacheNextAd);
	}

	public void setCacheNextAd(boolean cacheNextAd, AdPosition position) {
		Log.i(TAG, "setCacheNextAd " + cacheNextAd + " " + position);
	}

	public void setShowAt(AdPosition position) {
		showAt = position;
	}

	public void displayAd(String zoneId) {
		displayAd(zoneId, null);
	}

	public void displayAd(String zoneId, AdOrientation orientation) {
		Log.i(TAG, "displayAd " + zoneId + " " + showAt + " " + orientation);
		Intent intent = new Intent(context, VservAdActivity.class);
		intent.putExtra("zoneId", zoneId);
		intent.putExtra("position", showAt.name());
		if (orientation != null)
			intent.putExtra("orientation", orientation.name());
		((Activity) context).startActivityForResult(intent, AD_REQUEST_CODE);
	}

	public void release(Context context) {
		Log.i(TAG, "release");
		instance = null;
	}
}

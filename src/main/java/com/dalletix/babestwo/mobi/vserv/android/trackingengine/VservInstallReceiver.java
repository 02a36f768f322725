package com.dalletix.babestwo.mobi.vserv.android.trackingengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalletix.babestwo.R;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Receives the store's install-referrer broadcast, stores the tracking hit as "referrerUrl" and
 * has VservTrackingManager send it. Registers itself with the given context when created.
 */
public class VservInstallReceiver extends BroadcastReceiver {

	public static boolean onRecieveCalled = false;

	private final Context context;

	public VservInstallReceiver(Context context) {
		this.context = context;
		// Every instance listens from construction on through the given context, not through the
		// context the broadcast later arrives with.
		context.registerReceiver(this, new IntentFilter("com.android.vending.INSTALL_REFERRER"));
	}

	public void unRegisterReceiver() {
		try {
			// unregisterReceiver throws IllegalArgumentException when this receiver is not
			// registered, so calling this twice is harmless.
			context.unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public void onReceive(Context receiverContext, Intent intent) {
		// This static flag is set first, so it records that a broadcast arrived even if the steps
		// below throw.
		onRecieveCalled = true;
		String referrer = intent.getStringExtra("referrer");
		Log.i("vservtracker", "VservInstallReceiver referrer: " + referrer);
		try {
			// The referrer is encoded so its own & and = stay inside the one parameter: "a=1&b=2"
			// becomes "a%3D1%26b%3D2".
			String referrerUrl = context.getString(R.string.vserv_tracking_url) + "&referrer="
					+ URLEncoder.encode(referrer, "UTF-8");
			// MODE_MULTI_PROCESS lets other processes reading this file see the stored hit.
			context.getSharedPreferences("VservInstallReferrer", Context.MODE_MULTI_PROCESS)
					.edit().putString("referrerUrl", referrerUrl).commit();
		} catch (UnsupportedEncodingException e) {
		}
		// process() adds the &advid / &aid parameters and sends the stored hit off the main thread.
		VservTrackingManager.process(context);
	}

	/**
	 * Sends one GET. A 2xx answer removes the stored hit; on failure it stays for a later launch.
	 */
	public void hitUrl(String url) {
		// This instance only sends; it does not stay registered for broadcasts.
		unRegisterReceiver();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			int code = connection.getResponseCode();
			Log.i("vservtracker", "VservInstallReceiver hit answered " + code);
			// Only 2xx removes the hit; redirects and errors keep it.
			if (code >= 200 && code < 300) {
				context.getSharedPreferences("VservInstallReferrer", Context.MODE_MULTI_PROCESS)
						.edit().remove("referrerUrl").commit();
			}
		} catch (Exception e) {
			Log.i("vservtracker", "VservInstallReceiver hit failed: " + e);
		} finally {
			// The connection is released whether the hit succeeded or threw.
			if (connection != null)
				connection.disconnect();
		}
	}
}

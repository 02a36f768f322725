/*
 * Stand-in for the app rater library: counts launches, asks for a rating when both thresholds
 * are met, and broadcasts "mobi.vserv.appirator" whenever it is done.
 */
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

public class AppRater {

	private static final String PREFERENCES = "apprater";
	private static final String DONE_ACTION = "mobi.vserv.appirator";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static Market market = new GoogleMarket();

	public static void setMarket(Market market) {
		AppRater.market = market;
	}

	public static void app_launched(Context context, int daysUntilPrompt, int launchesUntilPrompt,
			int daysBeforeReminding, int launchesBeforeReminding) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, 0);
		if (preferences.getBoolean("dontshowagain", false)) {
			done(context);
			return;
		}
		long now = System.currentTimeMillis();
		int launchCount = preferences.getInt("launch_count", 0) + 1;
		long firstLaunch = preferences.getLong("date_firstlaunch", now);
		preferences.edit().putInt("launch_count", launchCount)
				.putLong("date_firstlaunch", firstLaunch).commit();

		// After Later, the reminding values take the place of the first prompt's.
		boolean remind = preferences.getBoolean("remindmelater", false);
		int days = remind ? daysBeforeReminding : daysUntilPrompt;
		int launches = remind ? launchesBeforeReminding : launchesUntilPrompt;
		if (launchCount >= launches && now - firstLaunch >= days * DAY_MILLIS)
			showRateDialog(context, preferences);
		else
			done(context);
	}

	private static void showRateDialog(final Context context, final SharedPreferences preferences) {
		new AlertDialog.Builder(context)
				.setTitle("Rate this app")
				.setMessage("If you enjoy this app, please take a moment to rate it.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit().putBoolean("dontshowagain", true).commit();
						try {
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									market.getMarketURI(context)));
						} catch (ActivityNotFoundException e) {
						}
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit().putBoolean("remindmelater", true)
								.putInt("launch_count", 0)
								.putLong("date_firstlaunch", System.currentTimeMillis()).commit();
					}
				})
				.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit().putBoolean("dontshowagain", true).commit();
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						done(context);
					}
				})
				.show();
	}

	private static void done(Context context) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(DONE_ACTION));
	}
}

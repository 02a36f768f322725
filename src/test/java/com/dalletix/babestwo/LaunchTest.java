/*
 * Checks the launch flow of VservServiceManager and the rules that decide whether its start ad is
 * shown. Most tests go through launchWith, which puts config strings into the wrapper's
 * vservConfigBundle between create and start, resumes it, and returns the first started intent;
 * adShown then tells whether that intent targets VservAdActivity. The first test walks a whole
 * launch through the start ad, the app screen and the exit ad. The others change one input at a
 * time (launch count, the app's flag, network operator, orientation or connectivity) and check the
 * start ad. Shared preferences and the telephony and connectivity shadows keep their state through
 * a test, so the order of the calls inside a test matters.
 */
package com.dalletix.babestwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.dalletix.babestwo.mobi.vserv.android.ads.VservAdActivity;
import com.dalletix.babestwo.mobi.vserv.android.service.VservServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 1 (launch) and job 2 (the ad rules on the way). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Launches with these config values changed before resume; returns the first started screen. */
	private static Intent launchWith(String... keyValues) {
		// keyValues must hold key, value pairs; with an odd length keyValues[i + 1] runs past the
		// end.
		ActivityController<VservServiceManager> wrapper = Robolectric.buildActivity(VservServiceManager.class).create();
		for (int i = 0; i < keyValues.length; i += 2)
			wrapper.get().vservConfigBundle.putString(keyValues[i], keyValues[i + 1]);
		wrapper.start().resume();
		return Host.nextStarted();
	}

	/**
	 * Throws if started is null, so every caller of adShown expects some activity to have been
	 * started.
	 */
	private static boolean adShown(Intent started) {
		return started.getComponent().getClassName().equals(VservAdActivity.class.getName());
	}

	@Test
	public void launchShowsStartAdThenAppThenExitAdAndFinishes() throws Exception {
		ActivityController<VservServiceManager> wrapper = Host.launch();
		// The wrapper must consume Back (return true) rather than leave Back to its default
		// handling.
		assertTrue(wrapper.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		Host.Screen ad = Host.open(wrapper);
		// The expected string is the ad screen's texts as Host.texts joins them: the zone, the
		// START position and the one Close button.
		assertEquals("Ad for zone YOUR_ZONE_ID at START | Close", Host.texts(ad.activity.findViewById(android.R.id.content)));
		Host.press(ad.activity, "Close");
		Host.close(ad);

		Host.Screen app = Host.open(wrapper);
		assertEquals(SplashActivity.class, app.activity.getClass());
		// With the app screen open the wrapper is still alive; it finishes only once the exit ad
		// is closed, below.
		assertFalse(wrapper.get().isFinishing());
		Host.close(app);

		Host.Screen exitAd = Host.open(wrapper);
		// The exit ad is the same ad screen started with position END and the same zone id as the
		// start ad.
		assertEquals("END", exitAd.intent.getStringExtra("position"));
		assertEquals("YOUR_ZONE_ID", exitAd.intent.getStringExtra("zoneId"));
		Host.press(exitAd.activity, "Close");
		Host.close(exitAd);
		assertTrue(wrapper.get().isFinishing());
		// The "release" entry under the VservManager tag shows that teardown ran once the exit ad
		// was closed.
		assertTrue(ShadowLog.getLogsForTag("VservManager").stream().anyMatch(l -> l.msg.equals("release")));
	}

	@Test
	public void startAfterCountSkipsTheAdOverThatManyLaunches() {
		// With startAfterCount_start = 2 the first two launches show no start ad and the third
		// does; the count lasts across separate wrappers, so the three calls must run in this
		// order.
		assertFalse(adShown(launchWith("startAfterCount_start", "2")));
		assertFalse(adShown(launchWith("startAfterCount_start", "2")));
		assertTrue(adShown(launchWith("startAfterCount_start", "2")));
	}

	@Test
	public void blockAdsFollowsTheAppsFlagOfEachType() {
		// The app's own flag is stopPreAd in the "showAds" prefs; blockAds_start turns the check
		// on and flagDataType_start says which type to read it as.
		SharedPreferences flags = RuntimeEnvironment.getApplication().getSharedPreferences("showAds", 0);
		String[] block = {"blockAds_start", "true", "flagDataType_start"};
		flags.edit().putBoolean("stopPreAd", true).commit();
		// A boolean flag that is true blocks the ad; false lets it show.
		assertFalse(adShown(launchWith(block[0], block[1], block[2], "boolean")));
		flags.edit().putBoolean("stopPreAd", false).commit();
		assertTrue(adShown(launchWith(block[0], block[1], block[2], "boolean")));
		flags.edit().putInt("stopPreAd", 3).commit();
		// For int, float, long and String the flag is compared with flagValueToCompare_start:
		// equal values block the ad (3 and 3) and unequal ones let it show (3 and 4).
		assertFalse(adShown(launchWith(block[0], block[1], block[2], "int", "flagValueToCompare_start", "3")));
		assertTrue(adShown(launchWith(block[0], block[1], block[2], "int", "flagValueToCompare_start", "4")));
		flags.edit().putString("stopPreAd", "paid").commit();
		assertFalse(adShown(launchWith(block[0], block[1], block[2], "String", "flagValueToCompare_start", "paid")));
		flags.edit().putString("stopPreAd", "").commit();
		// An empty stored string does not block, even when the compare value is empty as well.
		assertTrue(adShown(launchWith(block[0], block[1], block[2], "String", "flagValueToCompare_start", "")));
		flags.edit().putFloat("stopPreAd", 1.5f).commit();
		assertFalse(adShown(launchWith(block[0], block[1], block[2], "float", "flagValueToCompare_start", "1.5")));
		flags.edit().putLong("stopPreAd", 7L).commit();
		assertFalse(adShown(launchWith(block[0], block[1], block[2], "long", "flagValueToCompare_start", "7")));
		// A type name that is not recognised lets the ad show.
		assertTrue(adShown(launchWith(block[0], block[1], block[2], "unknown")));

		// With no flag stored at all the ad shows by default; showAdsOnNoFlags_start = false
		// blocks it instead, but only while blockAds_start is on.
		flags.edit().clear().commit();
		assertTrue(adShown(launchWith(block[0], block[1])));
		assertFalse(adShown(launchWith(block[0], block[1], "showAdsOnNoFlags_start", "false")));
		assertTrue(adShown(launchWith("showAdsOnNoFlags_start", "false")));
	}

	@Test
	public void mccExclusionMatchesExactlyOrAsPrefix() {
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The network operator string starts with the MCC; here it is 40410.
		shadowOf(telephony).setNetworkOperator("40410");
		// An entry blocks the ad when it equals the operator (40410) or is a prefix of it (404,
		// 4041); 405 and 40411 are neither, so the ad shows.
		assertFalse(adShown(launchWith("mccExclusionList_start", "310,40410")));
		assertFalse(adShown(launchWith("mccExclusionList_start", "404")));
		assertFalse(adShown(launchWith("mccExclusionList_start", "405,4041")));
		assertTrue(adShown(launchWith("mccExclusionList_start", "405,40411")));
	}

	@Test
	public void orientationIsHandedToTheAd() throws Exception {
		ActivityController<VservServiceManager> wrapper = Robolectric.buildActivity(VservServiceManager.class).create();
		// Each position has its own orientation key: "landscape" reaches the start ad as
		// "LANDSCAPE", while "App Based" passes no orientation extra.
		wrapper.get().vservConfigBundle.putString("screenOrientation_start", "landscape");
		wrapper.get().vservConfigBundle.putString("screenOrientation_end", "App Based");
		wrapper.start().resume();
		Host.Screen ad = Host.open(wrapper);
		assertEquals("LANDSCAPE", ad.intent.getStringExtra("orientation"));
		// The END setting is already in the log while the start ad is up: setCacheNextAd is false
		// for END.
		assertTrue(ShadowLog.getLogsForTag("VservManager").stream().anyMatch(l -> l.msg.equals("setCacheNextAd false END")));
		Host.press(ad.activity, "Close");
		Host.close(ad);
		// Closes the app screen, so the next open is the exit ad, whose App Based setting gives no
		// orientation.
		Host.close(Host.open(wrapper));
		assertNull(Host.open(wrapper).intent.getStringExtra("orientation"));

		assertNull(launchWith("screenOrientation_start", "App Based").getStringExtra("orientation"));
		// Lower-case config values come out upper-case in the extra.
		assertEquals("PORTRAIT", launchWith("screenOrientation_start", "portrait",
				"screenOrientation_end", "portrait").getStringExtra("orientation"));
	}

	@Test
	public void offlineWithViewMandatoryAsksToRetryOrClose() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored before the retry that is meant to
		// succeed.
		android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network and viewMandatory=true, the wrapper shows the unavailable dialog
		// and starts nothing.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ActivityController<VservServiceManager> wrapper = Robolectric.buildActivity(VservServiceManager.class).create();
		wrapper.get().vservConfigBundle.putString("viewMandatory", "true");
		wrapper.start().resume();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Data Connection Unavailable", shadowOf(dialog).getMessage().toString());
		assertNull(Host.nextStarted());

		// The positive button retries: while still offline it shows a new dialog rather than the
		// first one again.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != dialog && again.isShowing());
		assertNull(Host.nextStarted());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// Once back online, the retry starts the ad.
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(adShown(Host.nextStarted()));

		shadowOf(connectivity).setActiveNetworkInfo(null);
		wrapper = Robolectric.buildActivity(VservServiceManager.class).create();
		wrapper.get().vservConfigBundle.putString("viewMandatory", "true");
		wrapper.start().resume();
		// The negative button on the offline dialog finishes the wrapper.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertTrue(wrapper.get().isFinishing());
	}
}

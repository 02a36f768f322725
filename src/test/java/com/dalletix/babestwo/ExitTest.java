/*
 * Robolectric tests of the end of the launch path: the app-rater dialog, the exit hook, and the
 * SDK session calls. Each case stages one flag with config values, runs through the screens with
 * Host, and checks the wrapper's finishing state, the latest dialog, or logged messages. SDK calls
 * are checked only through their ShadowLog tags and exact messages.
 */
package com.dalletix.babestwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.dalletix.babestwo.mobi.vserv.android.service.VservServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 7: the app rater and the exit hook at exit, and the SDK sessions. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	/** Runs the launch path to its end with the rater on and these four prompt counts. */
	private static ActivityController<VservServiceManager> exitWithRater(String daysUntil, String usesUntil) throws Exception {
		// The rater reads these counts from config; reminding waits 0 days and 2 launches, and the
		// caller picks the days and uses before a first prompt.
		ActivityController<VservServiceManager> wrapper = Host.stage("apprater", "apprater", "true", "market", "Google",
				"daysUntilPrompt", daysUntil, "usesUntilPrompt", usesUntil,
				"daysBeforeReminding", "0", "launchesBeforeReminding", "2");
		// Closes each started screen in turn until the wrapper starts no more.
		Host.runThrough(wrapper);
		return wrapper;
	}

	private static boolean logged(String tag, String message) {
		// Exact match of the whole message, not a substring.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
	}

	@Test
	public void nothingDueFinishesAtOnce() throws Exception {
		// With "usesUntilPrompt" "2" a single run is not enough for a prompt, so no dialog appears
		// and the wrapper finishes straight away.
		assertTrue(exitWithRater("0", "2").get().isFinishing());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void dueRatingWaitsForTheDialogAndEachButtonFinishes() throws Exception {
		String[] buttons = {"Rate", "Later", "No thanks"};
		int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
		for (int i = 0; i < 3; i++) {
			// Rater preferences are cleared so each button is tested on a fresh first prompt.
			RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit().clear().commit();
			// "usesUntilPrompt" "1" makes the prompt due on this first run.
			ActivityController<VservServiceManager> wrapper = exitWithRater("0", "1");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			// While the dialog is up, the wrapper must wait rather than finish.
			assertFalse(wrapper.get().isFinishing());
			assertEquals(buttons[i], dialog.getButton(which[i]).getText().toString());
			dialog.getButton(which[i]).performClick();
			// Drains the main looper so work posted by the click runs before the finishing check.
			Host.idle();
			assertTrue(wrapper.get().isFinishing());
			if (i == 0) {
				// Only Rate (i == 0) starts another activity: the market page for this app's
				// package.
				Intent store = Host.nextStarted();
				assertEquals("market://details?id=com.dalletix.babestwo", store.getDataString());
			}
		}
		// After No thanks nothing is asked again.
		assertTrue(exitWithRater("0", "1").get().isFinishing());
	}

	@Test
	public void exitHookShowsNothingAndFallsThroughToFinish() throws Exception {
		// Turns on the exit hook alone; its only visible effect is the logged engage call.
		ActivityController<VservServiceManager> wrapper = Host.stage("apptentive", "apptentive", "true");
		Host.runThrough(wrapper);
		assertTrue(logged("Apptentive", "engage AppWrapper_Exit"));
		assertTrue(wrapper.get().isFinishing());
	}

	@Test
	public void sdkSessionsOpenAtStartAndCloseAtEnd() throws Exception {
		// Every SDK is switched on with a distinct key so each start message can be matched
		// exactly.
		ActivityController<VservServiceManager> wrapper = Host.stage("flurry",
				"flurry", "true", "flurryKey", "FK", "bugsense", "true", "bugsenseKey", "BK",
				"googleanalytics", "true", "apptentive", "true", "apsalar", "true", "apsalarKey", "AK",
				"hasOffers", "true", "advertiserId", "AD", "conversionKey", "CK",
				"appsFlyer", "true", "developerKey", "DK");
		assertTrue(logged("FlurryAgent", "onStartSession FK"));
		assertTrue(logged("BugSenseHandler", "initAndStartSession BK"));
		assertTrue(logged("EasyTracker", "activityStart VservServiceManager"));
		assertTrue(logged("Apptentive", "onStart"));
		assertTrue(logged("Apsalar", "startSession AK"));
		assertTrue(logged("MobileAppTracker", "init AD CK"));
		assertTrue(logged("MobileAppTracker", "measureSession"));
		assertTrue(logged("AppsFlyerLib", "sendTracking DK"));
		// The end-of-session call must not appear while the wrapper is still alive.
		assertFalse(logged("FlurryAgent", "onEndSession"));

		Host.runThrough(wrapper);
		// The session end calls only come once the wrapper itself is paused, stopped and
		// destroyed.
		wrapper.pause().stop().destroy();
		assertTrue(logged("FlurryAgent", "onEndSession"));
		assertTrue(logged("BugSenseHandler", "closeSession"));
		assertTrue(logged("EasyTracker", "activityStop VservServiceManager"));
		assertTrue(logged("Apptentive", "onStop"));
	}
}

/*
 * Robolectric tests of the donation stage, driven through the VservServiceManager wrapper with
 * Host: each case sets config values and a stage flag, launches, and checks whether a
 * DonationActivity opens. It then checks what the screen shows and what it stores. The preferences
 * file belongs to the test application and persists across launches within a test, so cases that
 * must start fresh clear it first.
 */
package com.dalletix.babestwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.dalletix.babestwo.mobi.vserv.android.donate.DonationActivity;
import com.dalletix.babestwo.mobi.vserv.android.service.VservServiceManager;

import billing.StoreBilling;

import mobi.vserv.android.donate.amazon.DonationAmazonActivity;
import mobi.vserv.android.donate.fortumo.DonationFortumoActivity;
import mobi.vserv.android.donate.nokia.DonationNokiaActivity;
import mobi.vserv.android.donate.samsung.DonationSamsungActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 5: the donation stage. */
@RunWith(RobolectricTestRunner.class)
public class DonationTest {

	/**
	 * Same file name that DonationActivity writes to, so tests can seed it and read the flags
	 * back.
	 */
	private final SharedPreferences donatePreference = RuntimeEnvironment.getApplication()
			.getSharedPreferences("vserv_donatePrefernce", 0);

	/** Launches with the donation stage on, first used that many days ago; the screen or null. */
	private Host.Screen launch(long daysAgo, String flag, String... keyValues) throws Exception {
		// Seeds "firstUsedTime" daysAgo times 86400000 ms before now, so daysAgo 2 means two days
		// earlier.
		donatePreference.edit().putLong("firstUsedTime", System.currentTimeMillis() - daysAgo * 86400000L).commit();
		ActivityController<VservServiceManager> wrapper = Host.stage(flag, keyValues);
		Host.Screen screen = Host.open(wrapper);
		// Any other first screen, such as the app's own SplashActivity, counts as the donation
		// screen not being shown.
		return screen.activity instanceof DonationActivity ? screen : null;
	}

	@Test
	public void screenAtStartThenContinueLeadsIntoTheApp() throws Exception {
		Host.Screen screen = launch(1, "donate", "showAdOnlyAtExit", "true");
		assertEquals("Thank you for using the app, if you like the app please consider donating."
				+ " | Donate to the Developer | Continue to the App | Don't show this screen again",
				Host.texts(screen.activity.findViewById(android.R.id.content)));
		// The test expects this purchase not to complete, so the screen stays open.
		Host.press(screen.activity, "Donate to the Developer");
		assertFalse(screen.activity.isFinishing());
		Host.press(screen.activity, "Continue to the App");
		Host.close(screen);
		// Leaving the donation screen by Continue must hand over to the app's SplashActivity.
		assertEquals(SplashActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	@Test
	public void dontShowAgainSkipsLaterLaunches() throws Exception {
		Host.Screen screen = launch(1, "donate");
		Host.press(screen.activity, "Don't show this screen again");
		Host.close(screen);
		assertTrue(donatePreference.getBoolean("dontShowDonateScreenAgain", false));
		// The stored flag makes the very next launch open no donation screen.
		assertEquals(null, launch(1, "donate"));
	}

	@Test
	public void countersDecideWhenTheScreenShows() throws Exception {
		// Preferences are not cleared between these three launches, so with "donateSessionsCount"
		// "2" the first two show nothing and the third shows the screen.
		assertEquals(null, launch(1, "donate", "donateSessionsCount", "2"));
		assertEquals(null, launch(1, "donate", "donateSessionsCount", "2"));
		assertTrue(launch(1, "donate", "donateSessionsCount", "2") != null);
		// Cleared so the session count from above does not carry into the days case.
		donatePreference.edit().clear().commit();

		// With "donateDaysCount" "1", first use today shows nothing, while first use two days ago
		// shows the screen.
		assertEquals(null, launch(0, "donate", "donateDaysCount", "1"));
		assertTrue(launch(2, "donate", "donateDaysCount", "1") != null);
		donatePreference.edit().clear().commit();

		// With "donateStopAfterCount" "1", the screen shows on the first launch and not on the
		// next.
		assertTrue(launch(1, "donate", "donateStopAfterCount", "1") != null);
		assertEquals(null, launch(1, "donate", "donateStopAfterCount", "1"));
	}

	@Test
	public void showAtExitShowsTheScreenFromFinish() throws Exception {
		// A first use of 1 ms after the epoch puts every day count long past.
		donatePreference.edit().putLong("firstUsedTime", 1).commit();
		ActivityController<VservServiceManager> wrapper = Host.stage("donate", "donateShowAt", "2", "showAdOnlyAtExit", "true");
		Host.Screen app = Host.open(wrapper);
		// With these values the first screen is the app itself; the donation screen must only come
		// at exit.
		assertEquals(SplashActivity.class, app.activity.getClass());
		Host.close(app);
		Host.Screen exitAd = Host.open(wrapper);
		Host.press(exitAd.activity, "Close");
		Host.close(exitAd);
		// After the exit ad closes the wrapper is finishing, and the donation screen is started
		// from there.
		assertTrue(wrapper.get().isFinishing());
		Host.Screen screen = Host.open(wrapper);
		assertEquals(DonationActivity.class, screen.activity.getClass());
		// press returns true only when a button labelled "Exit" exists on this screen.
		assertTrue(Host.press(screen.activity, "Exit"));
	}

	@Test
	public void eachStoreAsksForItsOwnProduct() throws Exception {
		// Each row holds the expected activity, the stage flag, the product extra's key and value,
		// and the id that store should ask for.
		Object[][] stores = {
				{DonationActivity.class, "donate", "donateProductId", "id", "id"},
				{DonationAmazonActivity.class, "donate_amazon", "donateSKU_amazon", "sku", "sku"},
				{DonationSamsungActivity.class, "donate_samsung", "donateItemGroupId_samsung", "group", "groupitem"},
				{DonationNokiaActivity.class, "donate_nokia", "donateProductId_nokia", "nokia", "nokia"},
				{DonationFortumoActivity.class, "donate_fortumo", "donateServiceId", "service", "serviceproduct"}};
		for (Object[] store : stores) {
			// Cleared so an "isDonated" from the previous row cannot satisfy this row's check.
			donatePreference.edit().clear().commit();
			Host.Screen screen = launch(1, (String) store[1], (String) store[2], (String) store[3],
					"donateItemId_samsung", "item", "donateProductName", "product");
			assertEquals(store[0], screen.activity.getClass());
			// The purchase succeeds only if the subclass composed exactly this id; it is reset
			// after the press so later rows are not affected.
			StoreBilling.setOwned((String) store[4], true);
			Host.press(screen.activity, "Donate to the Developer");
			StoreBilling.setOwned((String) store[4], false);
			assertTrue(screen.activity.isFinishing());
			assertTrue(donatePreference.getBoolean("isDonated", false));
		}
	}
}

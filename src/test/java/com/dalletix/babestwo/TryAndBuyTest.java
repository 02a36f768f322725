/*
 * Tests the try-and-buy stage that can run before the app. stage launches through Host.stage with
 * the given flag and values, adds productId app-product and showAdOnlyAtExit true, and opens the
 * first screen. allowed reads the result that a screen set when it finished by itself. Ownership
 * comes from the StoreBilling stub, which a test marks and tearDown unmarks; the trial's
 * first-start time is kept in the "vserv_tryAndBuy" prefs.
 */
package com.dalletix.babestwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalletix.babestwo.mobi.vserv.android.service.VservServiceManager;
import com.dalletix.babestwo.mobi.vserv.android.tryAndBuy.TryAndBuyManagerActivity;

import billing.StoreBilling;

import mobi.vserv.android.tryAndBuy.amazon.TryAndBuyAmazonActivity;
import mobi.vserv.android.tryAndBuy.fortumo.TryAndBuyFortumoActivity;
import mobi.vserv.android.tryAndBuy.nokia.TryAndBuyNokiaActivity;
import mobi.vserv.android.tryAndBuy.samsung.TryAndBuySamsungActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 4: the try-and-buy stage. */
@RunWith(RobolectricTestRunner.class)
public class TryAndBuyTest {

	/**
	 * Kept from the last stage call so a test can check afterwards whether the wrapper finished.
	 */
	private ActivityController<VservServiceManager> wrapper;

	@After
	public void tearDown() {
		// Only app-product is unmarked here; eachStoreAsksForItsOwnProduct unmarks its own ids
		// itself.
		StoreBilling.setOwned("app-product", false);
	}

	/** Turns the stage on with these config values and opens the screen it starts. */
	private Host.Screen stage(String flag, String... keyValues) throws Exception {
		// Copies keyValues into an array four longer and fills the end with the two fixed pairs:
		// {"freeSessions","2"} becomes
		// {"freeSessions","2","productId","app-product","showAdOnlyAtExit","true"}.
		String[] values = Arrays.copyOf(keyValues, keyValues.length + 4);
		System.arraycopy(new String[] {"productId", "app-product", "showAdOnlyAtExit", "true"}, 0, values, keyValues.length, 4);
		wrapper = Host.stage(flag, values);
		return Host.open(wrapper);
	}

	private static boolean allowed(Activity screen) {
		// Allowed means the screen finished with RESULT_OK and isAllowedToPlay true, so no button
		// has to be pressed.
		return screen.isFinishing() && shadowOf(screen).getResultCode() == Activity.RESULT_OK
				&& shadowOf(screen).getResultIntent().getBooleanExtra("isAllowedToPlay", false);
	}

	@Test
	public void openTrialTryLeadsIntoTheApp() throws Exception {
		Host.Screen screen = stage("tryAndBuy", "freeSessions", "2");
		assertEquals(TryAndBuyManagerActivity.class, screen.activity.getClass());
		assertTrue(Host.texts(screen.activity.findViewById(android.R.id.content))
				.startsWith("Thank you for trying the app"));
		assertTrue(Host.press(screen.activity, "Try the App"));
		Host.close(screen);
		// Trying leads on to the app's SplashActivity.
		assertEquals(SplashActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	@Test
	public void usedUpTrialOffersOnlyBuyWhichAnswersUnpaidAndBackFinishes() throws Exception {
		// With one free session and no buy screen during the trial, the first launch is allowed
		// straight away and uses up that session.
		Host.Screen screen = stage("tryAndBuy", "freeSessions", "1", "showBuySceenForFreeTrial", "false");
		assertTrue(allowed(screen.activity));
		Host.close(screen);
		// On the second launch the trial is used up, so only Buy is offered; the stub never
		// completes the purchase, so the screen stays open and says so, and closing it finishes
		// the wrapper.
		screen = stage("tryAndBuy", "freeSessions", "1");
		assertFalse(Host.press(screen.activity, "Try the App"));
		assertTrue(Host.press(screen.activity, "Buy the App"));
		assertFalse(screen.activity.isFinishing());
		assertTrue(Host.texts(screen.activity.findViewById(android.R.id.content))
				.endsWith("The purchase did not complete."));
		Host.close(screen);
		assertTrue(wrapper.get().isFinishing());
	}

	@Test
	public void ownedProductIsAllowedWithNoScreen() throws Exception {
		// An owned product is allowed without any screen being shown.
		StoreBilling.setOwned("app-product", true);
		assertTrue(allowed(stage("tryAndBuy").activity));
	}

	private static boolean trialOpen(String freeSessions, String freeDays, long startedDaysAgo) {
		SharedPreferences trial = RuntimeEnvironment.getApplication().getSharedPreferences("vserv_tryAndBuy", 0);
		// The prefs are cleared and the first start is moved back startedDaysAgo days (86 400 000
		// ms each), so no earlier session count carries over.
		trial.edit().clear().putLong("firstStartTime", System.currentTimeMillis() - startedDaysAgo * 86400000L).commit();
		Intent intent = new Intent().putExtra("freeSessions", freeSessions).putExtra("freeDays", freeDays)
				.putExtra("freePlayText", "Try").putExtra("buyText", "Buy");
		Activity screen = Robolectric.buildActivity(TryAndBuyManagerActivity.class, intent).setup().get();
		// True when the Try button could be pressed, that is, while the trial is still open.
		return Host.press(screen, "Try");
	}

	@Test
	public void trialLimits() {
		// 0 sessions and 0 days is closed; 2 days started 1 day ago is open; 3 days ago is closed,
		// even with 5 sessions; 2 sessions with 0 days is open after 30 days.
		assertFalse(trialOpen("0", "0", 0));
		assertTrue(trialOpen("0", "2", 1));
		assertFalse(trialOpen("0", "2", 3));
		assertFalse(trialOpen("5", "2", 3));
		assertTrue(trialOpen("2", "0", 30));
		// The prefs are not cleared here, so the session used by the last trialOpen still counts:
		// this press uses the second of two, and the next screen finds none left.
		Activity screen = Robolectric.buildActivity(TryAndBuyManagerActivity.class, new Intent()
				.putExtra("freeSessions", "2").putExtra("freeDays", "0").putExtra("freePlayText", "Try")).setup().get();
		assertTrue(Host.press(screen, "Try"));
		screen = Robolectric.buildActivity(TryAndBuyManagerActivity.class, screen.getIntent()).setup().get();
		assertFalse(Host.press(screen, "Try"));
	}

	@Test
	public void eachStoreAsksForItsOwnProduct() throws Exception {
		// Each row holds the store's activity, the stage flag, the product key, its value and the
		// id that activity checks in StoreBilling; for two rows that id joins two config values,
		// e.g. "group" and "item" give "groupitem".
		Object[][] stores = {
				{TryAndBuyAmazonActivity.class, "tryAndBuy_amazon", "sku_amazon", "sku", "sku"},
				{TryAndBuySamsungActivity.class, "tryAndBuy_samsung", "itemGroupId_samsung", "group", "groupitem"},
				{TryAndBuyNokiaActivity.class, "tryAndBuy_nokia", "productId_nokia", "nokia", "nokia"},
				{TryAndBuyFortumoActivity.class, "tryAndBuy_fortumo", "serviceId", "service", "serviceproduct"}};
		for (Object[] store : stores) {
			StoreBilling.setOwned((String) store[4], true);
			Host.Screen screen = stage((String) store[1], (String) store[2], (String) store[3],
					"itemId_samsung", "item", "productName", "product");
			// The owned mark is removed once the screen is open, so no later store in the loop can
			// be allowed by it.
			StoreBilling.setOwned((String) store[4], false);
			assertEquals(store[0], screen.activity.getClass());
			assertTrue(allowed(screen.activity));
		}
	}
}

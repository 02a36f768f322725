/*
 * Tests install-referrer tracking against a local HttpServer that queues the raw query of each
 * request in hits. setUp resets the static state of VservTrackingManager and VservInstallReceiver
 * and sets a known ANDROID_ID, so each test starts with no receiver and with the Android-ID
 * fallback on; tearDown clears the advertising-ID double. A referrerUrl stored in the
 * "VservInstallReferrer" prefs is the hit that VservTrackingManager.process sends. The hit is sent
 * off the main thread and stays stored unless it was sent, so tests poll hits and wait instead of
 * asserting at once.
 */
package com.dalletix.babestwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.dalletix.babestwo.mobi.vserv.android.trackingengine.VservInstallReceiver;
import com.dalletix.babestwo.mobi.vserv.android.trackingengine.VservTrackingManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Job 3: install-referrer tracking. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final LinkedBlockingQueue<String> hits = new LinkedBlockingQueue<>();
	private HttpServer server;
	private SharedPreferences referrer;

	@Before
	public void setUp() throws Exception {
		// These statics outlive a test; without the reset a receiver left by an earlier test would
		// let the waits return at once.
		VservInstallReceiver.onRecieveCalled = false;
		VservTrackingManager.vservInstallReceiver = null;
		VservTrackingManager.disableAndroidIdFallbackOnNoAdvertisementId(false);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		referrer = app.getSharedPreferences("VservInstallReferrer", Context.MODE_MULTI_PROCESS);
		// Port 0 takes a free port; storeHit reads the real one back from the server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.add(exchange.getRequestURI().getRawQuery());
			// A length of -1 sends the response with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		AdvertisingIdClient.info = null;
		VservTrackingManager.advertiserId = null;
	}

	private void storeHit() {
		// The stored hit points at the local server with the query app=x&referrer=r, to which the
		// asserts expect any id to be appended.
		referrer.edit().putString("referrerUrl", "http://127.0.0.1:" + server.getAddress().getPort()
				+ "/track?app=x&referrer=r").commit();
	}

	/**
	 * Polls up to 100 times at 50 ms (5 s) and then idles the main looper so posted work lands; it
	 * never fails on timeout, the asserts after it do.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		Host.idle();
	}

	@Test
	public void launchRegistersReceiverAndTheReferrerBroadcastStoresTheHit() throws Exception {
		Host.launch();
		waitFor(() -> VservTrackingManager.vservInstallReceiver != null);
		// The referrer extra is URL-encoded and appended to the app's tracking URL: "utm_source=x"
		// becomes "&referrer=utm_source%3Dx".
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x"));
		Host.idle();
		assertTrue(VservInstallReceiver.onRecieveCalled);
		assertEquals(app.getString(R.string.vserv_tracking_url) + "&referrer=utm_source%3Dx",
				referrer.getString("referrerUrl", null));
	}

	@Test
	public void storedHitIsSentWithAndroidIdAndThenRemoved() throws Exception {
		storeHit();
		VservTrackingManager.process(app);
		// With no advertising-ID answer, the Android ID set in setUp is sent as aid.
		assertEquals("app=x&referrer=r&aid=device-1", hits.poll(5, TimeUnit.SECONDS));
		waitFor(() -> !referrer.contains("referrerUrl"));
		assertFalse(referrer.contains("referrerUrl"));
	}

	@Test
	public void disabledFallbackSendsNoAndroidId() throws Exception {
		// With the fallback off and no advertising ID, the hit goes out with no id.
		VservTrackingManager.disableAndroidIdFallbackOnNoAdvertisementId(true);
		storeHit();
		VservTrackingManager.process(app);
		assertEquals("app=x&referrer=r", hits.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void limitedAdTrackingSendsNeitherIdElseTheAdvertisingIdIsSent() throws Exception {
		// With limit-ad-tracking on no id is sent at all; with it off the advertising ID goes out
		// as advid.
		AdvertisingIdClient.info = new AdvertisingIdClient.Info("ad-1", true);
		storeHit();
		VservTrackingManager.process(app);
		assertEquals("app=x&referrer=r", hits.poll(5, TimeUnit.SECONDS));
		// The first hit must be gone before the second is stored, or the two could be mixed up.
		waitFor(() -> !referrer.contains("referrerUrl"));
		AdvertisingIdClient.info = new AdvertisingIdClient.Info("ad-1", false);
		storeHit();
		VservTrackingManager.process(app);
		assertEquals("app=x&referrer=r&advid=ad-1", hits.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void offlineNothingIsSentAndTheHitStays() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Offline, process sends nothing within 1 s and keeps the hit.
		assertFalse(VservTrackingManager.isOnline(app));
		storeHit();
		VservTrackingManager.process(app);
		assertNull(hits.poll(1, TimeUnit.SECONDS));
		assertTrue(referrer.contains("referrerUrl"));
	}

	@Test
	public void failedHitStaysStoredForTheNextLaunch() throws Exception {
		// With the server stopped the request fails, and after a 1 s wait the hit must still be
		// stored.
		server.stop(0);
		storeHit();
		VservTrackingManager.process(app);
		Thread.sleep(1000);
		assertTrue(referrer.contains("referrerUrl"));
	}

	@Test
	public void afterInvalidateTheBroadcastIsNoLongerReceived() throws Exception {
		VservTrackingManager.process(app);
		waitFor(() -> VservTrackingManager.vservInstallReceiver != null);
		// invalidate unregisters the receiver and clears the static field, so a later broadcast
		// reaches nothing.
		VservTrackingManager.invalidate();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "x"));
		Host.idle();
		assertFalse(VservInstallReceiver.onRecieveCalled);
		assertNull(VservTrackingManager.vservInstallReceiver);
	}
}

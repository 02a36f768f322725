package com.google.android.gms.ads.identifier;

import android.content.Context;

/** Test double of Play Services' advertising ID lookup: it answers what the test set in info. */
public class AdvertisingIdClient {

	/**
	 * Static and shared by all tests. A test that sets it must null it afterwards.
	 */
	public static Info info;

	public static Info getAdvertisingIdInfo(Context context) {
		return info;
	}

	public static class Info {
		private final String id;
		private final boolean limited;

		public Info(String id, boolean limited) {
			this.id = id;
			this.limited = limited;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limited;
		}
	}
}

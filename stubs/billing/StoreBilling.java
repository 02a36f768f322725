/*
 * Stand-in for the stores' billing (Google Play, Amazon, Samsung, Nokia, Fortumo): billing is not
 * rebuilt. It answers unpaid: a purchase does not complete and nothing is owned, unless a test's
 * own call has marked the product owned. It lists no prices.
 */
package billing;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class StoreBilling {

	private static final Set<String> owned = new HashSet<String>();

	/** For tests only: marks a product as bought in the store. */
	public static synchronized void setOwned(String productId, boolean isOwned) {
		if (isOwned)
			owned.add(productId);
		else
			owned.remove(productId);
	}

	public static synchronized boolean isOwned(String productId) {
		return owned.contains(productId);
	}

	/** Asks the store to buy the product; true only when the purchase completed. */
	public static synchronized boolean purchase(String productId) {
		Log.i("StoreBilling", "purchase " + productId);
		return owned.contains(productId);
	}

	/** The price the store gives for the product, or null where it gives none. */
	public static String getPrice(String productId) {
		return null;
	}
}

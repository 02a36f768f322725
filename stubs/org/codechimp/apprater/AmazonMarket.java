/*
 * Stand-in for the app rater library's AmazonMarket.
 */
package org.codechimp.apprater;

import android.content.Context;
import android.net.Uri;

public class AmazonMarket extends Market {

	@Override
	protected Uri getMarketURI(Context context) {
		return Uri.parse("amzn://apps/android?p=" + context.getPackageName());
	}
}

/*
 * Stand-in for the app rater library's Market: the store page that Rate opens.
 */
package org.codechimp.apprater;

import android.content.Context;
import android.net.Uri;

public abstract class Market {

	protected abstract Uri getMarketURI(Context context);
}

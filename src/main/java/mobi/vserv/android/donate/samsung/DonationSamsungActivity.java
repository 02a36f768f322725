/*
 * Samsung's product id joins the item group id and the item id without a separator: "group" and
 * "item" give "groupitem".
 */
package mobi.vserv.android.donate.samsung;

import com.dalletix.babestwo.mobi.vserv.android.donate.DonationActivity;

/**
 * The donation screen for the Samsung store.
 */
public class DonationSamsungActivity extends DonationActivity {

	@Override
	protected String getProductId() {
		return getIntent().getStringExtra("donateItemGroupId_samsung")
				+ getIntent().getStringExtra("donateItemId_samsung");
	}
}

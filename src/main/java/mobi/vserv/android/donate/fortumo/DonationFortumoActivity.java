/*
 * Fortumo's product id joins the service id and product name without a separator: "service" and
 * "product" give "serviceproduct".
 */
package mobi.vserv.android.donate.fortumo;

import com.dalletix.babestwo.mobi.vserv.android.donate.DonationActivity;

/**
 * The donation screen for the Fortumo store.
 */
public class DonationFortumoActivity extends DonationActivity {

	@Override
	protected String getProductId() {
		return getIntent().getStringExtra("donateServiceId")
				+ getIntent().getStringExtra("donateProductName");
	}
}

package mobi.vserv.android.donate.amazon;

import com.dalletix.babestwo.mobi.vserv.android.donate.DonationActivity;

/**
 * The donation screen for the Amazon store.
 */
public class DonationAmazonActivity extends DonationActivity {

	@Override
	protected String getProductId() {
		// This store reads its own SKU extra instead of donateProductId.
		return getIntent().getStringExtra("donateSKU_amazon");
	}
}

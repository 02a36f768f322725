package mobi.vserv.android.donate.nokia;

import com.dalletix.babestwo.mobi.vserv.android.donate.DonationActivity;

/**
 * The donation screen for the Nokia store.
 */
public class DonationNokiaActivity extends DonationActivity {

	@Override
	protected String getProductId() {
		// This store reads its own product extra instead of donateProductId.
		return getIntent().getStringExtra("donateProductId_nokia");
	}
}

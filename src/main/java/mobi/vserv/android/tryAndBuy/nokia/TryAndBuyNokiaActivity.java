package mobi.vserv.android.tryAndBuy.nokia;

import com.dalletix.babestwo.mobi.vserv.android.tryAndBuy.TryAndBuyManagerActivity;

/**
 * The try-and-buy stage for the Nokia store.
 */
public class TryAndBuyNokiaActivity extends TryAndBuyManagerActivity {

	@Override
	protected String getProductId() {
		// This store reads its own product extra instead of productId.
		return getIntent().getStringExtra("productId_nokia");
	}
}

package mobi.vserv.android.tryAndBuy.amazon;

import com.dalletix.babestwo.mobi.vserv.android.tryAndBuy.TryAndBuyManagerActivity;

/**
 * The try-and-buy stage for the Amazon store.
 */
public class TryAndBuyAmazonActivity extends TryAndBuyManagerActivity {

	@Override
	protected String getProductId() {
		// This store reads its own SKU extra instead of productId.
		return getIntent().getStringExtra("sku_amazon");
	}
}

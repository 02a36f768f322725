/*
 * Samsung's product id joins "itemGroupId_samsung" and "itemId_samsung" without a separator:
 * "group" and "item" give "groupitem".
 */
package mobi.vserv.android.tryAndBuy.samsung;

import com.dalletix.babestwo.mobi.vserv.android.tryAndBuy.TryAndBuyManagerActivity;

/**
 * The try-and-buy stage for the Samsung store.
 */
public class TryAndBuySamsungActivity extends TryAndBuyManagerActivity {

	@Override
	protected String getProductId() {
		return getIntent().getStringExtra("itemGroupId_samsung")
				+ getIntent().getStringExtra("itemId_samsung");
	}
}

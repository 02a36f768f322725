/*
 * Fortumo's product id joins "serviceId" and "productName" without a separator: "svc" and "full"
 * give "svcfull".
 */
package mobi.vserv.android.tryAndBuy.fortumo;

import com.dalletix.babestwo.mobi.vserv.android.tryAndBuy.TryAndBuyManagerActivity;

/**
 * The try-and-buy stage for the Fortumo store.
 */
public class TryAndBuyFortumoActivity extends TryAndBuyManagerActivity {

	@Override
	protected String getProductId() {
		return getIntent().getStringExtra("serviceId")
				+ getIntent().getStringExtra("productName");
	}
}

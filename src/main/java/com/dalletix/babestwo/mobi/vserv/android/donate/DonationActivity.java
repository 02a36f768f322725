/*
 * Builds the donation screen in code from intent extras and records its outcome in the
 * "vserv_donatePrefernce" preferences before finishing. Controls are added top to bottom: an
 * optional promo line, the donate button carrying the store price, the continue button, an
 * optional don't-show button, and a message line last. getProductId is called once for the price
 * and again at each donate click, so a subclass override changes both.
 */
package com.dalletix.babestwo.mobi.vserv.android.donate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import billing.StoreBilling;

/**
 * The donation screen. A completed donation sets "isDonated" and the don't-show button sets
 * "dontShowDonateScreenAgain" in the preferences that VservServiceManager reads. The store
 * activities extend it and differ only in the product they ask the store for.
 */
public class DonationActivity extends Activity {

	private TextView messageView;

	/** The product this store takes the donation as. */
	protected String getProductId() {
		// The base class reads the plain "donateProductId" extra; each store subclass replaces
		// only this method.
		return getIntent().getStringExtra("donateProductId");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mode 0 is MODE_PRIVATE. This one preferences object is captured by the click listeners
		// below.
		final SharedPreferences donatePreference = getSharedPreferences("vserv_donatePrefernce", 0);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		String promoText = getIntent().getStringExtra("donatePromoText");
		// TextUtils.isEmpty is true for both null and "", so the promo line appears only when the
		// extra has text.
		if (!TextUtils.isEmpty(promoText)) {
			TextView promo = new TextView(this);
			promo.setText(promoText);
			layout.addView(promo);
		}

		String price = StoreBilling.getPrice(getProductId());
		Button donate = new Button(this);
		// The "<amount>" placeholder becomes the price padded with a space on each side, or a
		// single space when no price is known: "Donate<amount>now" gives "Donate 0.99 now" with
		// price "0.99", and "Donate now" with null.
		donate.setText(getIntent().getStringExtra("donateText")
				.replace("<amount>", price == null ? " " : " " + price + " "));
		donate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StoreBilling.purchase(getProductId())) {
					// commit() writes synchronously, so "isDonated" is stored before finish()
					// closes the screen.
					donatePreference.edit().putBoolean("isDonated", true).commit();
					finish();
				} else {
					// messageView is assigned near the end of onCreate, and onCreate returns
					// before any click can be handled.
					messageView.setText("The donation did not complete.");
				}
			}
		});
		layout.addView(donate);

		Button continueButton = new Button(this);
		continueButton.setText(getIntent().getStringExtra("continueText"));
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Continue only closes the screen and writes no preference.
				finish();
			}
		});
		layout.addView(continueButton);

		// The extra defaults to false, so the don't-show button appears only when the launcher
		// sets it to true.
		if (getIntent().getBooleanExtra("donateAllowUserToDisable", false)) {
			Button dontShow = new Button(this);
			dontShow.setText(getIntent().getStringExtra("dontShowScreenText"));
			dontShow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					donatePreference.edit().putBoolean("dontShowDonateScreenAgain", true).commit();
					finish();
				}
			});
			layout.addView(dontShow);
		}

		messageView = new TextView(this);
		layout.addView(messageView);
		setContentView(layout);
	}
}

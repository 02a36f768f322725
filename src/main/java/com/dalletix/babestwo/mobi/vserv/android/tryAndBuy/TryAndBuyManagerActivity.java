package com.dalletix.babestwo.mobi.vserv.android.tryAndBuy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import billing.StoreBilling;

/**
 * The try-and-buy stage. It answers RESULT_OK with isAllowedToPlay true when the product is owned,
 * bought, or a free trial session is played; Back answers RESULT_CANCELED. The store activities
 * extend it and differ only in the product they ask the store for.
 */
public class TryAndBuyManagerActivity extends Activity {

	/**
	 * This is 86,400,000 ms. It is long, so freeDays * DAY_MILLIS is computed in long: 30 days is
	 * 2,592,000,000, which is past the int range.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private SharedPreferences trialPreference;
	private TextView messageView;

	/** The product this store sells the app as. */
	protected String getProductId() {
		return getIntent().getStringExtra("productId");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trialPreference = getSharedPreferences("vserv_tryAndBuy", 0);
		// The trial clock starts on the first launch of this screen and is never reset here.
		if (!trialPreference.contains("firstStartTime"))
			trialPreference.edit().putLong("firstStartTime", System.currentTimeMillis()).commit();

		// An owned product skips both the trial and the buy screen, and counts no session.
		if (StoreBilling.isOwned(getProductId())) {
			allowToPlay();
			return;
		}
		boolean trialOpen = isTrialOpen();
		// showBuySceenForFreeTrial defaults to true. Only an explicit false plays a trial session
		// without showing the screen.
		if (trialOpen && !getIntent().getBooleanExtra("showBuySceenForFreeTrial", true)) {
			playFreeSession();
			return;
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		String promoText = getIntent().getStringExtra("promoText");
		if (!TextUtils.isEmpty(promoText)) {
			TextView promo = new TextView(this);
			promo.setText(promoText);
			layout.addView(promo);
		}
		if (trialOpen) {
			Button freePlay = new Button(this);
			freePlay.setText(getIntent().getStringExtra("freePlayText"));
			freePlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playFreeSession();
				}
			});
			layout.addView(freePlay);
		}
		Button buy = new Button(this);
		buy.setText(getIntent().getStringExtra("buyText"));
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StoreBilling.purchase(getProductId()))
					allowToPlay();
				else
					messageView.setText("The purchase did not complete.");
			}
		});
		layout.addView(buy);
		messageView = new TextView(this);
		layout.addView(messageView);
		setContentView(layout);
	}

	/**
	 * The trial is open while every limit that is set still has room; "0" sets no limit, and with
	 * both at "0" there is no trial.
	 */
	private boolean isTrialOpen() {
		// freeSessions and freeDays must be present as integer strings, since parseInt throws on
		// null or non-numbers.
		int freeSessions = Integer.parseInt(getIntent().getStringExtra("freeSessions"));
		int freeDays = Integer.parseInt(getIntent().getStringExtra("freeDays"));
		if (freeSessions == 0 && freeDays == 0)
			return false;
		long usedMillis = System.currentTimeMillis() - trialPreference.getLong("firstStartTime", 0);
		// With freeDays "3" the trial stays open while under 259,200,000 ms have passed since
		// firstStartTime.
		return (freeSessions == 0 || trialPreference.getInt("sessionsPlayed", 0) < freeSessions)
				&& (freeDays == 0 || usedMillis < freeDays * DAY_MILLIS);
	}

	private void playFreeSession() {
		// The session is counted before playing. With freeSessions "2", the third launch finds 2
		// played and the trial closed.
		trialPreference.edit()
				.putInt("sessionsPlayed", trialPreference.getInt("sessionsPlayed", 0) + 1).commit();
		allowToPlay();
	}

	private void allowToPlay() {
		Intent result = new Intent();
		result.putExtra("isAllowedToPlay", true);
		setResult(RESULT_OK, result);
		finish();
	}
}

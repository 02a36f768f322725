/*
 * Stand-in for the ad service's ad screen: one solid block naming the zone and the position, and
 * a Close button that returns RESULT_OK.
 */
package com.dalletix.babestwo.mobi.vserv.android.ads;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VservAdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String orientation = getIntent().getStringExtra("orientation");
		if (AdOrientation.LANDSCAPE.name().equals(orientation))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if (AdOrientation.PORTRAIT.name().equals(orientation))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView block = new TextView(this);
		block.setText("Ad for zone " + getIntent().getStringExtra("zoneId") + " at "
				+ getIntent().getStringExtra("position"));
		block.setGravity(Gravity.CENTER);
		block.setBackgroundColor(Color.rgb(0x1E, 0x3A, 0x8A));
		block.setTextColor(Color.WHITE);
		layout.addView(block, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		layout.addView(close);
		setContentView(layout);
	}
}

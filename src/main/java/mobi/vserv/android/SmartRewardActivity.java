/*
 * Builds the reward screen in code from intent extras: background colour, an optional image looked
 * up by drawable name, the thank-you text, and a Close button. Each colour extra is parsed with
 * Color.parseColor, which takes forms such as "#RRGGBB", so "#FF0000" gives red.
 */
package mobi.vserv.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The reward screen: the app's mascot drawable where there is one, the thank-you text, and a
 * button that closes it. An empty colour keeps the default.
 */
public class SmartRewardActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		String screenBgColor = getIntent().getStringExtra("screenBgColor");
		if (!TextUtils.isEmpty(screenBgColor))
			layout.setBackgroundColor(Color.parseColor(screenBgColor));

		String mascot = getIntent().getStringExtra("mascotImageName");
		// getIdentifier returns 0 when the app package has no drawable of that name, so an empty
		// or unknown name adds no image and the text starts the screen.
		int mascotId = TextUtils.isEmpty(mascot) ? 0
				: getResources().getIdentifier(mascot, "drawable", getPackageName());
		if (mascotId != 0) {
			ImageView image = new ImageView(this);
			image.setImageResource(mascotId);
			layout.addView(image);
		}

		TextView message = new TextView(this);
		message.setText(getIntent().getStringExtra("thankyouTextMessage"));
		String messageTextColor = getIntent().getStringExtra("messageTextColor");
		if (!TextUtils.isEmpty(messageTextColor))
			message.setTextColor(Color.parseColor(messageTextColor));
		layout.addView(message);

		Button close = new Button(this);
		close.setText("Close");
		// The button colours follow the same rule as the screen colour: an empty or missing extra
		// leaves the default button look.
		String buttonBgColor = getIntent().getStringExtra("buttonBgColor");
		if (!TextUtils.isEmpty(buttonBgColor))
			close.setBackgroundColor(Color.parseColor(buttonBgColor));
		String buttonTextColor = getIntent().getStringExtra("buttonTextColor");
		if (!TextUtils.isEmpty(buttonTextColor))
			close.setTextColor(Color.parseColor(buttonTextColor));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result carries no data; SmartRewardManager.onSmartRewardResult checks only
				// the request code.
				setResult(RESULT_OK);
				finish();
			}
		});
		layout.addView(close);
		setContentView(layout);
	}
}

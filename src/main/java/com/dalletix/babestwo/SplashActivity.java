package com.dalletix.babestwo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The app's own first screen, which the wrapper hands over to. The rest of the app is not in
 * this project.
 */
public class SplashActivity extends Activity {

	/**
	 * The centred title is the whole screen, so nothing else is shown here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setText(R.string.app_name);
		title.setGravity(Gravity.CENTER);
		setContentView(title);
	}
}

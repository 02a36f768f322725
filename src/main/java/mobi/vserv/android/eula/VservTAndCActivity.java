/*
 * Builds the terms prompt from the "callFlakes" and "homeBaseWiddit" extras, which default to
 * false; only the features switched on get a line under the heading. With both off, only the
 * heading shows, and Accept still answers RESULT_OK with both flags false.
 */
package mobi.vserv.android.eula;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The terms prompt for the enabled features. Accept answers RESULT_OK with isCallFlakes and
 * isHomeBaseWiddit echoing what was enabled; Ask me later and Back answer RESULT_CANCELED.
 */
public class VservTAndCActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both flags are final so the Accept listener can capture them and report exactly what
		// this prompt showed.
		final boolean callFlakes = getIntent().getBooleanExtra("callFlakes", false);
		final boolean homeBaseWiddit = getIntent().getBooleanExtra("homeBaseWiddit", false);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView terms = new TextView(this);
		StringBuilder text = new StringBuilder("By accepting, you agree to the terms of:");
		// Each enabled feature adds its own line after the heading, CallFlakes first, so the text
		// grows from one line to at most three.
		if (callFlakes)
			text.append("\n- CallFlakes, which shows a screen after your calls.");
		if (homeBaseWiddit)
			text.append("\n- HomeBase, which adds a home screen to your lock screen.");
		terms.setText(text);
		layout.addView(terms);

		Button accept = new Button(this);
		accept.setText("Accept");
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				// The result echoes the input flags unchanged, so the caller learns which features
				// the accepted text covered.
				result.putExtra("isCallFlakes", callFlakes);
				result.putExtra("isHomeBaseWiddit", homeBaseWiddit);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		layout.addView(accept);

		Button askMeLater = new Button(this);
		askMeLater.setText("Ask me later");
		askMeLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is the same result code Back produces, so the caller cannot tell the two
				// apart by the code alone.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		layout.addView(askMeLater);
		setContentView(layout);
	}
}

package com.dalletix.babestwo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalletix.babestwo.mobi.vserv.android.service.VservServiceManager;
import com.dalletix.babestwo.mobi.vserv.android.trackingengine.VservTrackingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: plays the host's part for the app. It launches VservServiceManager as a launcher
 * does, opens each screen that gets started, presses what a user presses, hands results back and
 * resumes the wrapper, printing each screen, until the wrapper has finished.
 *
 * Options (system properties): -Dpress=Text,Text the buttons to press, first found wins, else
 * Back; -Dreferrer=... sends the store's install-referrer broadcast after launch; -Dset=key=value,...
 * changes the wrapper's configuration and -Don=field,... turns a stage's flag field on, after which
 * the flow is decided again (as ../shared/PROJECT.md describes).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	private final List<String> press = Arrays.asList(System.getProperty("press",
			"Close,Try the App,Continue to the App,Exit,Accept,Rate").split(","));

	@Test
	public void launch() throws Exception {
		ActivityController<VservServiceManager> wrapper = Robolectric.buildActivity(VservServiceManager.class);
		wrapper.create();
		configure(wrapper.get());
		wrapper.start().postCreate(null).resume().visible();
		print(wrapper.get());
		String referrer = System.getProperty("referrer");
		if (referrer != null)
			sendReferrer(referrer);

		for (int steps = 0; steps < 50; steps++) {
			idle();
			Intent next = shadowOf(wrapper.get().getApplication()).getNextStartedActivity();
			if (next != null) {
				open(wrapper, next);
			} else if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
				pressDialog((AlertDialog) ShadowDialog.getLatestDialog());
			} else {
				break;
			}
		}
		idle();
		if (wrapper.get().isFinishing()) {
			wrapper.pause().stop().destroy();
			System.out.println("[VservServiceManager] finished");
		} else {
			System.out.println("[VservServiceManager] still open");
		}
	}

	private void configure(VservServiceManager manager) throws Exception {
		String set = System.getProperty("set", "");
		String on = System.getProperty("on", "");
		for (String pair : set.split(",")) {
			if (pair.contains("="))
				manager.vservConfigBundle.putString(pair.substring(0, pair.indexOf('=')),
						pair.substring(pair.indexOf('=') + 1));
		}
		for (String name : on.split(",")) {
			if (name.isEmpty())
				continue;
			Field field = VservServiceManager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setBoolean(manager, true);
		}
		if (!set.isEmpty() || !on.isEmpty()) {
			Method decide = VservServiceManager.class.getDeclaredMethod("decideServiceFlow");
			decide.setAccessible(true);
			decide.invoke(manager);
		}
	}

	private void open(ActivityController<VservServiceManager> wrapper, Intent intent) throws Exception {
		if (intent.getComponent() == null) {
			System.out.println("opens " + intent.getAction() + " " + intent.getData());
			return;
		}
		ShadowActivity shadowWrapper = shadowOf(wrapper.get());
		ShadowActivity.IntentForResult forResult = shadowWrapper.peekNextStartedActivityForResult();
		boolean expectsResult = forResult != null && forResult.intent.filterEquals(intent);
		if (expectsResult)
			shadowWrapper.getNextStartedActivityForResult();

		boolean wrapperBeneath = !wrapper.get().isFinishing();
		if (wrapperBeneath)
			wrapper.pause();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(screenClass, intent).setup();
		Activity activity = screen.get();
		if (wrapperBeneath)
			wrapper.stop();
		print(activity);

		if (!activity.isFinishing()) {
			Button button = findButton(activity.getWindow().getDecorView());
			if (button != null) {
				System.out.println("  press " + button.getText());
				button.performClick();
			}
			idle();
			if (!activity.isFinishing()) {
				System.out.println("  press Back");
				activity.onBackPressed();
			}
		}
		screen.pause().stop().destroy();
		if (!wrapperBeneath)
			return;
		wrapper.restart();
		if (expectsResult)
			shadowWrapper.receiveResult(intent, shadowOf(activity).getResultCode(),
					shadowOf(activity).getResultIntent());
		if (!wrapper.get().isFinishing())
			wrapper.resume();
	}

	private Button findButton(View root) {
		List<Button> buttons = new ArrayList<>();
		collectButtons(root, buttons);
		for (String text : press)
			for (Button button : buttons)
				if (button.getText().toString().equals(text))
					return button;
		return null;
	}

	private void collectButtons(View view, List<Button> buttons) {
		if (view instanceof Button)
			buttons.add((Button) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectButtons(((ViewGroup) view).getChildAt(i), buttons);
	}

	private void pressDialog(AlertDialog dialog) {
		TextView message = dialog.findViewById(android.R.id.message);
		System.out.println("[Dialog] " + (message == null ? "" : message.getText()));
		int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
		for (String text : press)
			for (int w : which) {
				Button button = dialog.getButton(w);
				if (button != null && button.getText().toString().equals(text)) {
					System.out.println("  press " + text);
					button.performClick();
					return;
				}
			}
		System.out.println("  press Back");
		dialog.cancel();
	}

	private void sendReferrer(String referrer) throws Exception {
		// The store sends the broadcast after the install; the receiver registers off the main thread.
		for (int i = 0; i < 100 && VservTrackingManager.vservInstallReceiver == null; i++)
			Thread.sleep(50);
		Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER");
		broadcast.putExtra("referrer", referrer);
		System.out.println("store sends referrer " + referrer);
		org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
		idle();
		Thread.sleep(2000);
	}

	private void print(Activity activity) {
		List<String> texts = new ArrayList<>();
		collectTexts(activity.getWindow().getDecorView(), texts);
		System.out.println("[" + activity.getClass().getSimpleName() + "] " + String.join(" | ", texts));
	}

	private void collectTexts(View view, List<String> texts) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

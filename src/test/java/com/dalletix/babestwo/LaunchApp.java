/*
 * Drives the wrapper activity from launch to finish under Robolectric and prints what each screen
 * shows, for a run from the console. It builds VservServiceManager and applies the options in
 * configure. It then loops: it opens whatever screen the wrapper started, or else takes the dialog
 * that is showing, and presses the first button whose text is in the press list. System properties
 * steer the run: "set" puts config strings, "on" turns named fields on, "press" orders the button
 * texts, and "referrer" sends an install-referrer broadcast after launch. The loop stops when
 * neither a screen nor a showing dialog is left, or after 50 steps, and then reports whether the
 * wrapper is finishing.
 */
package com.dalletix.babestwo;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.dalletix.babestwo.mobi.vserv.android.service.VservServiceManager;
import com.dalletix.babestwo.mobi.vserv.android.trackingengine.VservTrackingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the host's part for the app. It launches VservServiceManager as a launcher
 * does, opens each screen that gets started, presses what a user presses, hands results back and
 * resumes the wrapper, printing each screen, until the wrapper has finished. Options: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	/**
	 * The order of this list is a priority: on each screen the first text that can be pressed
	 * wins, so "Close" is tried before "Try the App", and so on down the list.
	 */
	private final String[] press = System.getProperty("press",
			"Close,Try the App,Continue to the App,Exit,Accept,Rate").split(",");

	@Test
	public void launch() throws Exception {
		// configure runs between create and start, as launchWith in LaunchTest also does, so
		// config values and flags are in place before the later lifecycle steps.
		ActivityController<VservServiceManager> wrapper = Robolectric.buildActivity(VservServiceManager.class).create();
		configure(wrapper.get());
		wrapper.start().postCreate(null).resume().visible();
		// Idling runs the work posted to the main looper, so the wrapper's first screen exists
		// before its text is printed.
		Host.idle();
		System.out.println("[VservServiceManager] " + Host.texts(wrapper.get().getWindow().getDecorView()));
		if (System.getProperty("referrer") != null)
			sendReferrer(System.getProperty("referrer"));

		// The cap of 50 steps keeps a flow that keeps reopening screens from looping forever; in
		// each round a started screen comes before a dialog.
		for (int steps = 0; steps < 50; steps++) {
			Host.Screen screen = Host.open(wrapper);
			if (screen != null) {
				System.out.println("[" + screen.activity.getClass().getSimpleName() + "] "
						+ Host.texts(screen.activity.getWindow().getDecorView()));
				pressOn(screen);
				Host.close(screen);
			} else if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
				pressOn((AlertDialog) ShadowDialog.getLatestDialog());
			} else {
				break;
			}
		}
		if (wrapper.get().isFinishing()) {
			wrapper.pause().stop().destroy();
			System.out.println("[VservServiceManager] finished");
		} else {
			System.out.println("[VservServiceManager] still open");
		}
	}

	/**
	 * "set" holds comma-separated key=value pairs split at the first '=', so "a=b=c" stores key
	 * "a" with value "b=c", and entries with no '=' are skipped; empty names in "on" are skipped
	 * too.
	 */
	private void configure(VservServiceManager manager) throws Exception {
		String set = System.getProperty("set", "");
		String on = System.getProperty("on", "");
		for (String pair : set.split(","))
			if (pair.contains("="))
				manager.vservConfigBundle.putString(pair.substring(0, pair.indexOf('=')),
						pair.substring(pair.indexOf('=') + 1));
		for (String name : on.split(","))
			if (!name.isEmpty())
				Host.set(manager, name, true);
		// contains is a substring test, so any flag name holding "smartReward" starts the reward
		// stage; otherwise decideServiceFlow is called again only when an option was given, so a
		// run with no options calls nothing extra.
		if (on.contains("smartReward"))
			Host.startSmartReward(manager);
		else if (!set.isEmpty() || !on.isEmpty())
			Host.call(manager, "decideServiceFlow");
	}

	/**
	 * A screen that is already finishing on its own, for example one that set its result as it
	 * opened, is left alone; otherwise the press texts are tried in list order and only the first
	 * that Host.press accepts is pressed.
	 */
	private void pressOn(Host.Screen screen) {
		if (screen.activity.isFinishing())
			return;
		for (String text : press)
			if (Host.press(screen.activity, text)) {
				System.out.println("  press " + text);
				break;
			}
		// A screen still open after the press has its content printed and is reported as left with
		// Back.
		if (!screen.activity.isFinishing())
			System.out.println("  shows " + Host.texts(screen.activity.findViewById(android.R.id.content))
					+ "\n  press Back");
	}

	/**
	 * For each press text in order, the positive, neutral and negative buttons are checked, so the
	 * list order outranks the button position; when nothing matches, the dialog is cancelled, as
	 * Back would do.
	 */
	private void pressOn(AlertDialog dialog) {
		TextView message = dialog.findViewById(android.R.id.message);
		System.out.println("[Dialog] " + (message == null ? "" : message.getText()));
		for (String text : press)
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
				Button button = dialog.getButton(which);
				if (button != null && button.getText().toString().equals(text)) {
					System.out.println("  press " + text);
					button.performClick();
					Host.idle();
					return;
				}
			}
		System.out.println("  press Back");
		dialog.cancel();
		Host.idle();
	}

	/** As the store does after an install, once the receiver (registered off the main thread) is there. */
	private void sendReferrer(String referrer) throws Exception {
		// Waits at most 100 × 50 ms = 5 s for the receiver field to be set, since it is registered
		// off the main thread; after that the broadcast is sent either way.
		for (int i = 0; i < 100 && VservTrackingManager.vservInstallReceiver == null; i++)
			Thread.sleep(50);
		Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER");
		broadcast.putExtra("referrer", referrer);
		System.out.println("store sends referrer " + referrer);
		RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
		Host.idle();
		// Idling delivers the broadcast on the main looper; the 2 s sleep gives any background
		// work it starts time to run before the screens are walked.
		Thread.sleep(2000);
	}
}

package com.dalletix.babestwo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalletix.babestwo.mobi.vserv.android.service.VservServiceManager;

import mobi.vserv.android.SmartRewardManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The host's part, shared by the start (LaunchApp) and the tests. */
public class Host {

	/** A screen that the wrapper (or the app) started, opened as Android would. */
	public static class Screen {
		public Intent intent;
		public Activity activity;
		ActivityController<? extends Activity> controller;
		ActivityController<VservServiceManager> wrapper;
		boolean expectsResult;
	}

	public static ActivityController<VservServiceManager> launch() {
		// The full lifecycle runs here, so the flow is decided only by the literal config.
		ActivityController<VservServiceManager> wrapper = Robolectric.buildActivity(VservServiceManager.class)
				.create().start().postCreate(null).resume().visible();
		idle();
		return wrapper;
	}

	/**
	 * Reaches a stage whose flag is off: sets these config values and the flag fields, decides the
	 * flow again, then starts and resumes the wrapper.
	 */
	public static ActivityController<VservServiceManager> stage(String flag, String... keyValues) throws Exception {
		ActivityController<VservServiceManager> wrapper = Robolectric.buildActivity(VservServiceManager.class).create();
		// This discards what create started with the literal config, so the restaged flow's first
		// screen comes next.
		nextStarted();
		for (int i = 0; i < keyValues.length; i += 2)
			wrapper.get().vservConfigBundle.putString(keyValues[i], keyValues[i + 1]);
		for (String field : flag.split(","))
			set(wrapper.get(), field, true);
		// The flow is decided again because create already decided it with the literal values.
		call(wrapper.get(), "decideServiceFlow");
		wrapper.start().resume();
		idle();
		return wrapper;
	}

	/** Sets a private field of the wrapper, e.g. a stage's flag. */
	public static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Calls a private method of the wrapper that takes no argument, e.g. decideServiceFlow. */
	public static void call(Object target, String name) throws Exception {
		Method method = target.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(target);
	}

	/**
	 * Starts the smart-reward stage as myOnCreate does when its flag is on, with the wrapper's own
	 * listener; the literal config keeps the flag off, so it can't be reached otherwise.
	 */
	public static void startSmartReward(VservServiceManager manager) throws Exception {
		set(manager, "smartReward", true);
		// The wrapper's anonymous classes are numbered $1, $2 and so on, and the first listener
		// among them is used. If none is found, Class.forName throws ClassNotFoundException.
		for (int i = 1;; i++) {
			Class<?> cls = Class.forName(VservServiceManager.class.getName() + "$" + i);
			if (SmartRewardManager.SmartRewardListener.class.isAssignableFrom(cls)) {
				// The anonymous class's constructor takes the wrapper as its outer instance.
				Constructor<?> constructor = cls.getDeclaredConstructors()[0];
				constructor.setAccessible(true);
				SmartRewardManager srm = new SmartRewardManager(manager,
						(SmartRewardManager.SmartRewardListener) constructor.newInstance(manager));
				set(manager, "srm", srm);
				srm.grantReward(manager.vservConfigBundle.getString("srSmartRewardKey"));
				return;
			}
		}
	}

	public static Intent nextStarted() {
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the next started screen above the wrapper; null when none was started. */
	public static Screen open(ActivityController<VservServiceManager> wrapper) throws Exception {
		Screen screen = new Screen();
		screen.intent = nextStarted();
		if (screen.intent == null || screen.intent.getComponent() == null)
			return null;
		screen.wrapper = wrapper;
		ShadowActivity shadowWrapper = shadowOf(wrapper.get());
		ShadowActivity.IntentForResult forResult = shadowWrapper.peekNextStartedActivityForResult();
		// filterEquals ignores extras. Only a screen started for result gets its result delivered
		// in close.
		screen.expectsResult = forResult != null && forResult.intent.filterEquals(screen.intent);
		if (screen.expectsResult)
			shadowWrapper.getNextStartedActivityForResult();
		// A wrapper that has already finished is neither paused nor stopped, and close won't
		// return to it.
		boolean beneath = !wrapper.get().isFinishing();
		if (beneath)
			wrapper.pause();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(screen.intent.getComponent().getClassName());
		// The wrapper is paused before the screen is set up and stopped after it, in Android's
		// order.
		screen.controller = Robolectric.buildActivity(cls, screen.intent).setup();
		screen.activity = screen.controller.get();
		if (beneath)
			wrapper.stop();
		else
			screen.wrapper = null;
		idle();
		return screen;
	}

	/** Goes through the screens the wrapper starts, closing ads and leaving the app, until none is left. */
	public static void runThrough(ActivityController<VservServiceManager> wrapper) throws Exception {
		// Close is pressed where there is one, and close then sends Back to anything still open.
		for (Screen screen = open(wrapper); screen != null; screen = open(wrapper)) {
			press(screen.activity, "Close");
			close(screen);
		}
	}

	/** Presses the button with this text; false when the screen has none. */
	public static boolean press(Activity activity, String text) {
		Button button = find(activity.getWindow().getDecorView(), text);
		if (button == null)
			return false;
		button.performClick();
		idle();
		return true;
	}

	/** Closes the screen (Back, where it is still open) and returns to the wrapper beneath. */
	public static void close(Screen screen) {
		// Back goes only to a screen that hasn't finished itself.
		if (!screen.activity.isFinishing())
			screen.activity.onBackPressed();
		screen.controller.pause().stop().destroy();
		ActivityController<VservServiceManager> wrapper = screen.wrapper;
		if (wrapper == null)
			return;
		// The order is restart, then the result, then resume, since Android delivers
		// onActivityResult before onResume.
		wrapper.restart();
		if (screen.expectsResult)
			shadowOf(wrapper.get()).receiveResult(screen.intent, shadowOf(screen.activity).getResultCode(),
					shadowOf(screen.activity).getResultIntent());
		// A wrapper that finished while handling the result is not resumed.
		if (!wrapper.get().isFinishing())
			wrapper.resume();
		idle();
	}

	/** The texts a screen shows, joined with " | ". */
	public static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		// Empty texts are skipped, so an empty message view adds no separator.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String child = texts(((ViewGroup) view).getChildAt(i));
				if (!child.isEmpty())
					texts.append(texts.length() > 0 ? " | " : "").append(child);
			}
		return texts.toString();
	}

	private static Button find(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button button = find(((ViewGroup) view).getChildAt(i), text);
				if (button != null)
					return button;
			}
		return null;
	}

	public static void idle() {
		// This runs the queued main-thread work, such as posted clicks and started activities.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

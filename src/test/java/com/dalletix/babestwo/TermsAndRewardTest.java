/*
 * Tests the terms prompt and the smart-reward stage that can run before the start ad. Host.stage
 * turns on the named features and launches; each test then opens screens in turn with Host.open,
 * acts with Host.press, closes them with Host.close and checks which activity comes next. An
 * accept or a decline is stored across launches, so a later stage in the same test sees the
 * earlier answer.
 */
package com.dalletix.babestwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalletix.babestwo.mobi.vserv.android.ads.VservAdActivity;
import com.dalletix.babestwo.mobi.vserv.android.service.VservServiceManager;

import mobi.vserv.android.SmartRewardActivity;
import mobi.vserv.android.eula.TermsAndConditionSettings;
import mobi.vserv.android.eula.VservTAndCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Job 6: the terms prompt and the smart-reward stage. */
@RunWith(RobolectricTestRunner.class)
public class TermsAndRewardTest {

	private static Class<?> startedClass(Host.Screen screen) {
		return screen.activity.getClass();
	}

	private static boolean logged(String tag, String message) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
	}

	@Test
	public void acceptStartsBothFeaturesThenTheStartAdAndIsNotAskedAgain() throws Exception {
		// With both features on, the terms screen comes first, ahead of any ad.
		ActivityController<VservServiceManager> wrapper = Host.stage("callflakes,homeBaseWiddit");
		Host.Screen terms = Host.open(wrapper);
		assertEquals(VservTAndCActivity.class, startedClass(terms));
		Host.press(terms.activity, "Accept");
		Host.close(terms);
		// Accepting is stored in TermsAndConditionSettings, and each feature logs under its own
		// tag that it started.
		assertTrue(new TermsAndConditionSettings(RuntimeEnvironment.getApplication()).isUserAccepted());
		assertTrue(logged("CallFlakes", "initCallFlakes http://www.vserv.mobi"));
		assertTrue(logged("HomeBaseBootstrap", "started"));
		assertEquals(VservAdActivity.class, startedClass(Host.open(wrapper)));

		// A new launch after accepting goes straight to the start ad, with no terms screen.
		assertEquals(VservAdActivity.class, startedClass(Host.open(Host.stage("callflakes"))));
	}

	@Test
	public void threeDeclinesEndThePrompt() throws Exception {
		// Each "Ask me later" still leads on to the start ad; after three of them a fourth launch
		// skips the prompt.
		for (int i = 0; i < 3; i++) {
			ActivityController<VservServiceManager> wrapper = Host.stage("callflakes,homeBaseWiddit");
			Host.Screen terms = Host.open(wrapper);
			assertEquals(VservTAndCActivity.class, startedClass(terms));
			Host.press(terms.activity, "Ask me later");
			Host.close(terms);
			assertEquals(VservAdActivity.class, startedClass(Host.open(wrapper)));
		}
		assertEquals(VservAdActivity.class, startedClass(Host.open(Host.stage("callflakes"))));
	}

	@Test
	public void closingTheRewardScreenCompletesTheRewardAndTheStartAdFollows() throws Exception {
		ActivityController<VservServiceManager> wrapper = Robolectric.buildActivity(VservServiceManager.class).create();
		// Takes and drops any intent started during create, so the screen opened next belongs to
		// the reward stage.
		Host.nextStarted();
		Host.startSmartReward(wrapper.get());
		wrapper.start().resume();
		Host.Screen reward = Host.open(wrapper);
		assertEquals(SmartRewardActivity.class, startedClass(reward));
		Host.press(reward.activity, "Close");
		Host.close(reward);
		assertEquals(VservAdActivity.class, startedClass(Host.open(wrapper)));
		// After the start ad nothing more has been started.
		assertEquals(null, Host.nextStarted());
	}
}

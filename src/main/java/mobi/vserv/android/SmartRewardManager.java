/*
 * Collects the reward screen's settings as extras on one Intent made in the constructor, then
 * launches it with startActivityForResult. The setters must be called before grantReward, because
 * the extras are read from that intent when the screen starts. The host activity has to pass its
 * onActivityResult arguments to onSmartRewardResult; only then is the listener told the reward is
 * complete.
 */
package mobi.vserv.android;

import android.app.Activity;
import android.content.Intent;

/**
 * The smart-reward stage: grantReward opens the reward screen for result, and its result
 * completes the reward. The reward service is not part of this project: nothing is sent.
 */
public class SmartRewardManager {

	/**
	 * Tags this launch so onSmartRewardResult can pick out its own result among others the host
	 * activity receives.
	 */
	private static final int SMART_REWARD_REQUEST_CODE = 222;

	public interface SmartRewardListener {
		void onRewardComplete();
	}

	private final Activity activity;
	private final SmartRewardListener listener;
	/**
	 * One intent is reused, so extras put by earlier setter calls stay set for every later
	 * grantReward.
	 */
	private final Intent intent;

	public SmartRewardManager(Activity activity, SmartRewardListener listener) {
		this.activity = activity;
		this.listener = listener;
		intent = new Intent(activity, SmartRewardActivity.class);
	}

	public void setMascotImageName(String mascotImageName) {
		intent.putExtra("mascotImageName", mascotImageName);
	}

	public void setScreenBgColor(String screenBgColor) {
		intent.putExtra("screenBgColor", screenBgColor);
	}

	public void setMessageTextColor(String messageTextColor) {
		intent.putExtra("messageTextColor", messageTextColor);
	}

	public void setButtonBgColor(String buttonBgColor) {
		intent.putExtra("buttonBgColor", buttonBgColor);
	}

	public void setButtonTextColor(String buttonTextColor) {
		intent.putExtra("buttonTextColor", buttonTextColor);
	}

	public void setThankyouTextMessage(String thankyouTextMessage) {
		intent.putExtra("thankyouTextMessage", thankyouTextMessage);
	}

	public void setTransactionId(String transactionId) {
		intent.putExtra("transactionId", transactionId);
	}

	public void grantReward() {
		activity.startActivityForResult(intent, SMART_REWARD_REQUEST_CODE);
	}

	public void grantReward(String smartRewardKey) {
		// The key is stored as one more extra before the shared launch path runs.
		intent.putExtra("smartRewardKey", smartRewardKey);
		grantReward();
	}

	public void onSmartRewardResult(int requestCode, int resultCode, Intent data) {
		// Any result code, RESULT_CANCELED from Back included, completes the reward once the
		// request code matches.
		if (requestCode == SMART_REWARD_REQUEST_CODE)
			listener.onRewardComplete();
	}
}

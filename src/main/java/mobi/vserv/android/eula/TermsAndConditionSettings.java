/*
 * Stores the terms prompt's ask-later count and its two answer flags in the private
 * "vserv_termsAndConditions" preferences. Before any save, the getters return 0 and false.
 */
package mobi.vserv.android.eula;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user's answers to the terms prompt in preferences.
 */
public class TermsAndConditionSettings {

	private final SharedPreferences preferences;

	public TermsAndConditionSettings(Context context) {
		preferences = context.getSharedPreferences("vserv_termsAndConditions", 0);
	}

	public int getAskMeLaterCount() {
		return preferences.getInt("askMeLaterCount", 0);
	}

	public boolean isUserAskMeLater() {
		return preferences.getBoolean("userAskMeLater", false);
	}

	public boolean isUserAccepted() {
		return preferences.getBoolean("userAccepted", false);
	}

	/**
	 * One editor commit writes all three values together, so a caller must pass the current value
	 * for any field it does not mean to change.
	 */
	public void saveSetting(int askMeLaterCount, boolean userAskMeLater, boolean userAccepted) {
		preferences.edit().putInt("askMeLaterCount", askMeLaterCount)
				.putBoolean("userAskMeLater", userAskMeLater)
				.putBoolean("userAccepted", userAccepted).commit();
	}
}

/*
 * Stand-in for the HomeBase lock-screen SDK: it only logs its start.
 */
package com.widdit.lockScreenShell;

import android.content.Context;
import android.util.Log;

public class HomeBaseBootstrap {

	public HomeBaseBootstrap(Context context) {
		Log.i("HomeBaseBootstrap", "started");
	}
}

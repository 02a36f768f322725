/*
 * Stand-in for the app rater library's LocalBroadcastManager: in-process broadcasts, delivered at
 * once to the receivers whose filter matches.
 */
package org.codechimp.apprater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalBroadcastManager {

	private static LocalBroadcastManager instance;

	private final Context context;
	private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<BroadcastReceiver, IntentFilter>();

	private LocalBroadcastManager(Context context) {
		this.context = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		if (instance == null)
			instance = new LocalBroadcastManager(context.getApplicationContext());
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.put(receiver, filter);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		receivers.remove(receiver);
	}

	/**
	 * Receivers run on the calling thread before this returns. Android's support
	 * LocalBroadcastManager instead queues the broadcast and delivers it later on the main thread,
	 * and its sendBroadcast returns whether any receiver matched.
	 */
	public void sendBroadcast(Intent intent) {
		ArrayList<BroadcastReceiver> matching = new ArrayList<BroadcastReceiver>();
		synchronized (this) {
			for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet())
				if (entry.getValue().match(context.getContentResolver(), intent, false,
						"LocalBroadcastManager") >= 0)
					matching.add(entry.getKey());
		}
		for (BroadcastReceiver receiver : matching)
			receiver.onReceive(context, intent);
	}
}

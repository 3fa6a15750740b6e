// Stands in for the Android support library v4 (LocalBroadcastManager) as this app calls it.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** The one registry of the application (see i). */
public final class LocalBroadcastManager extends i {

	private LocalBroadcastManager(Context app) {
		super(app);
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// a new application (as each Robolectric test has) starts with an empty registry
		if (instance == null || instance.app != app) {
			// late work of an application already replaced must not replace the registry of the new one
			if (retired.containsKey(app)) return new LocalBroadcastManager(app);
			if (instance != null) retired.put(instance.app, true);
			instance = new LocalBroadcastManager(app);
		}
		return instance;
	}

	private static final java.util.Map<Context, Boolean> retired = new java.util.WeakHashMap<>();

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		a(receiver, filter);
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		a(receiver);
	}

	public boolean sendBroadcast(Intent intent) {
		return a(intent);
	}
}

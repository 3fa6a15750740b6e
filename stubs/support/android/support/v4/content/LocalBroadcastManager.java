// Stands in for the Android support library v4 (LocalBroadcastManager) as this app calls it.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The in-process broadcast registry of the application. Receivers are matched when a broadcast is
 * sent; delivery is posted on the main looper.
 */
public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;
	private final Context app;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ArrayList<Object[]> records = new ArrayList<>();

	private LocalBroadcastManager(Context app) {
		this.app = app;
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
		synchronized (records) {
			records.add(new Object[] { receiver, filter });
		}
	}

	/** Drops every registration of the receiver. */
	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (records) {
			records.removeIf(r -> r[0] == receiver);
		}
	}

	/** False when no receiver matches. */
	public boolean sendBroadcast(final Intent intent) {
		final ArrayList<BroadcastReceiver> to = new ArrayList<>();
		String type = intent.resolveTypeIfNeeded(app.getContentResolver());
		synchronized (records) {
			for (Object[] r : records) {
				if (((IntentFilter) r[1]).match(intent.getAction(), type, intent.getScheme(), intent.getData(),
						intent.getCategories(), "LocalBroadcastManager") >= 0) to.add((BroadcastReceiver) r[0]);
			}
		}
		if (to.isEmpty()) return false;
		main.post(() -> {
			for (BroadcastReceiver r : to) {
				if (registered(r)) r.onReceive(app, intent);
			}
		});
		return true;
	}

	private boolean registered(BroadcastReceiver receiver) {
		synchronized (records) {
			for (Object[] r : records) {
				if (r[0] == receiver) return true;
			}
		}
		return false;
	}
}

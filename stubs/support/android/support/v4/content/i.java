// Stands in for the Android support library v4 (LocalBroadcastManager, obfuscated name) as this app calls it.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The in-process broadcast registry, shared with LocalBroadcastManager (the same object). Receivers
 * are matched when a broadcast is sent; delivery is posted on the main looper.
 */
public class i {
	static LocalBroadcastManager instance;
	final Context app;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ArrayList<Object[]> records = new ArrayList<>();

	i(Context app) {
		this.app = app;
	}

	/** LocalBroadcastManager.getInstance */
	public static i a(Context context) {
		return LocalBroadcastManager.getInstance(context);
	}

	/** registerReceiver */
	public void a(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (records) {
			records.add(new Object[] { receiver, filter });
		}
	}

	/** unregisterReceiver: drops every registration of the receiver */
	public void a(BroadcastReceiver receiver) {
		synchronized (records) {
			records.removeIf(r -> r[0] == receiver);
		}
	}

	/** sendBroadcast; false when no receiver matches */
	public boolean a(final Intent intent) {
		final ArrayList<BroadcastReceiver> to = new ArrayList<>();
		String type = intent.resolveTypeIfNeeded(app.getContentResolver());
		synchronized (records) {
			for (Object[] r : records) {
				if (((IntentFilter) r[1]).match(intent.getAction(), type, intent.getScheme(), intent.getData(),
						intent.getCategories(), "i") >= 0) to.add((BroadcastReceiver) r[0]);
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

// Stands in for the Android support library v4 (LoaderManager) as this app calls it.
package android.support.v4.app;

import android.content.Loader;
import android.os.Bundle;
import android.support.v4.content.f;

/** Wraps a framework LoaderManager; loaders are support loaders (content.f), started without arguments. */
public class LoaderManager {
	final android.app.LoaderManager fw;

	LoaderManager(android.app.LoaderManager fw) {
		this.fw = fw;
	}

	/** initLoader */
	public f a(int id, ao cb) {
		return (f) fw.initLoader(id, null, new Callbacks(cb));
	}

	/** restartLoader: cb.a_(id) makes a new loader */
	public f b(int id, ao cb) {
		return (f) fw.restartLoader(id, null, new Callbacks(cb));
	}

	private static final class Callbacks implements android.app.LoaderManager.LoaderCallbacks<Object> {
		private final ao cb;
		private boolean delivered;
		private Object last;

		Callbacks(ao cb) {
			this.cb = cb;
		}

		@Override
		public Loader<Object> onCreateLoader(int id, Bundle args) {
			return cb.a_(id);
		}

		@Override
		public void onLoadFinished(Loader<Object> loader, Object data) {
			// initLoader hands over again what the synchronous first load has just delivered
			if (delivered && data == last) return;
			delivered = true;
			last = data;
			cb.a((f) loader, data);
		}

		@Override
		public void onLoaderReset(Loader<Object> loader) {
			delivered = false;
			cb.a((f) loader);
		}
	}
}

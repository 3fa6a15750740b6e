// Stands in for the Android support library v4 (LoaderManager) as this app calls it.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/** Wraps a framework LoaderManager; the loaders are support loaders. */
public class LoaderManager extends android.app.LoaderManager {
	/**
	 * Unlike the support library, whose LoaderManager stands apart from the framework one, this
	 * stub extends the framework class and passes every call to the framework manager it wraps.
	 */
	final android.app.LoaderManager fw;

	LoaderManager(android.app.LoaderManager fw) {
		this.fw = fw;
	}

	public interface LoaderCallbacks<D> {
		Loader<D> onCreateLoader(int id, Bundle args);

		void onLoadFinished(Loader<D> loader, D data);

		void onLoaderReset(Loader<D> loader);
	}

	public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
		return (Loader<D>) fw.initLoader(id, args, new Callbacks<>(callbacks));
	}

	/** callbacks.onCreateLoader makes a new loader */
	public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
		return (Loader<D>) fw.restartLoader(id, args, new Callbacks<>(callbacks));
	}

	@Override
	public <D> android.content.Loader<D> initLoader(int id, Bundle args, android.app.LoaderManager.LoaderCallbacks<D> callbacks) {
		return fw.initLoader(id, args, callbacks);
	}

	@Override
	public <D> android.content.Loader<D> restartLoader(int id, Bundle args, android.app.LoaderManager.LoaderCallbacks<D> callbacks) {
		return fw.restartLoader(id, args, callbacks);
	}

	@Override
	public void destroyLoader(int id) {
		fw.destroyLoader(id);
	}

	@Override
	public <D> android.content.Loader<D> getLoader(int id) {
		return fw.getLoader(id);
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		fw.dump(prefix, fd, writer, args);
	}

	private static final class Callbacks<D> implements android.app.LoaderManager.LoaderCallbacks<D> {
		private final LoaderCallbacks<D> callbacks;
		private boolean delivered;
		private D last;

		Callbacks(LoaderCallbacks<D> callbacks) {
			this.callbacks = callbacks;
		}

		@Override
		public android.content.Loader<D> onCreateLoader(int id, Bundle args) {
			return callbacks.onCreateLoader(id, args);
		}

		@Override
		public void onLoadFinished(android.content.Loader<D> loader, D data) {
			// initLoader hands over again what the synchronous first load has just delivered
			if (delivered && data == last) return;
			delivered = true;
			last = data;
			callbacks.onLoadFinished((Loader<D>) loader, data);
		}

		@Override
		public void onLoaderReset(android.content.Loader<D> loader) {
			delivered = false;
			callbacks.onLoaderReset((Loader<D>) loader);
		}
	}
}

// Stands in for the Android support library v4 (LoaderManager.LoaderCallbacks, obfuscated name) as this app calls it.
package android.support.v4.app;

import android.support.v4.content.f;

public interface ao {
	/** onCreateLoader */
	f a_(int id);

	/** onLoadFinished; data is the Cursor */
	void a(f loader, Object data);

	/** onLoaderReset */
	void a(f loader);
}

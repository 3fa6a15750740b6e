// Stands in for the Android support library v4 (Fragment) as this app calls it.
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;

/** A framework fragment whose loader manager is the support one. */
public class Fragment extends android.app.Fragment {
	private LoaderManager loaders;

	/** One per fragment. */
	@Override
	public LoaderManager getLoaderManager() {
		android.app.LoaderManager m = super.getLoaderManager();
		if (loaders == null || loaders.fw != m) loaders = new LoaderManager(m);
		return loaders;
	}

	/** The state is not needed. */
	public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
		return getLayoutInflater();
	}
}

// Stands in for the Android support library v4 (FragmentActivity) as this app calls it.
package android.support.v4.app;

import android.app.Activity;

/** An activity that offers its framework fragment and loader managers under the support names. */
public class FragmentActivity extends Activity {
	private FragmentManager fragments;
	private LoaderManager loaders;

	public FragmentManager getSupportFragmentManager() {
		if (fragments == null) fragments = new FragmentManager(getFragmentManager());
		return fragments;
	}

	/** Back pops the fragment back stack first, as the support library does. */
	@Override
	public void onBackPressed() {
		if (!getFragmentManager().popBackStackImmediate()) super.onBackPressed();
	}

	public LoaderManager getSupportLoaderManager() {
		if (loaders == null) loaders = new LoaderManager(getLoaderManager());
		return loaders;
	}
}

// Stands in for the Android support library v4 (FragmentTransaction) as this app calls it.
package android.support.v4.app;

/** Wraps a framework FragmentTransaction. */
public class FragmentTransaction {
	/**
	 * Each call goes to this framework transaction, so the framework manager, not a support one,
	 * holds the fragments.
	 */
	final android.app.FragmentTransaction fw;

	FragmentTransaction(android.app.FragmentTransaction fw) {
		this.fw = fw;
	}

	public FragmentTransaction add(int containerId, Fragment f) {
		fw.add(containerId, f);
		return this;
	}

	public FragmentTransaction add(int containerId, Fragment f, String tag) {
		fw.add(containerId, f, tag);
		return this;
	}

	public FragmentTransaction add(Fragment f, String tag) {
		fw.add(f, tag);
		return this;
	}

	public FragmentTransaction replace(int containerId, Fragment f, String tag) {
		fw.replace(containerId, f, tag);
		return this;
	}

	public FragmentTransaction remove(Fragment f) {
		fw.remove(f);
		return this;
	}

	public FragmentTransaction addToBackStack(String name) {
		fw.addToBackStack(name);
		return this;
	}

	public int commit() {
		return fw.commit();
	}
}

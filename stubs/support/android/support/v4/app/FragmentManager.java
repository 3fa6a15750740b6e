// Stands in for the Android support library v4 (FragmentManager) as this app calls it.
package android.support.v4.app;

/** Wraps a framework FragmentManager; the fragments it finds are the support fragments added. */
public class FragmentManager {
	final android.app.FragmentManager fw;

	public FragmentManager(android.app.FragmentManager fw) {
		this.fw = fw;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(fw.beginTransaction());
	}

	public Fragment findFragmentById(int id) {
		return (Fragment) fw.findFragmentById(id);
	}

	public Fragment findFragmentByTag(String tag) {
		return (Fragment) fw.findFragmentByTag(tag);
	}
}

// Stands in for the Android support library v4 (FragmentPagerAdapter) as this app calls it.
package android.support.v4.app;

import android.view.ViewGroup;

/** Supplies the page fragments of a ViewPager. */
public abstract class FragmentPagerAdapter {
	final FragmentManager fm;

	public FragmentPagerAdapter(FragmentManager fm) {
		this.fm = fm;
	}

	/** For a fragment's framework getChildFragmentManager(). */
	public FragmentPagerAdapter(android.app.FragmentManager fm) {
		this(new FragmentManager(fm));
	}

	public abstract int getCount();

	public abstract Fragment getItem(int position);

	/** The live page fragment, added into the container at once if not there yet. */
	public Object instantiateItem(ViewGroup container, int position) {
		String tag = "android:switcher:" + container.getId() + ":" + position;
		Fragment f = fm.findFragmentByTag(tag);
		if (f == null) {
			f = getItem(position);
			fm.beginTransaction().add(container.getId(), f, tag).commit();
			fm.fw.executePendingTransactions();
		}
		return f;
	}
}

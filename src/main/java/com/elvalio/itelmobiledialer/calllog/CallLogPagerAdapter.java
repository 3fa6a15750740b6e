/*
 * Feeds the ViewPager from a plain list: the count is the list size, and each item is cast to
 * Fragment, so the list must hold only fragments.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/** Pages are the given fragments, in list order. */
public class CallLogPagerAdapter extends FragmentPagerAdapter {
	final ArrayList fragments;

	public CallLogPagerAdapter(FragmentManager manager, ArrayList fragments) {
		super(manager);
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return (Fragment) fragments.get(position);
	}
}

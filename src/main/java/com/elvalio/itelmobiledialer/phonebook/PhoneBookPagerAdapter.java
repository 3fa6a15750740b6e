package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/** The phone book pages, nested in PhoneBookFrargment (so their getParentFragment() is that fragment). */
final class PhoneBookPagerAdapter extends FragmentPagerAdapter {
	private final ArrayList<Fragment> pages;

	PhoneBookPagerAdapter(PhoneBookFrargment fragment, ArrayList<Fragment> pages) {
		super(fragment.getChildFragmentManager());
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}
}

/*
 * Restyles the three tabs whenever the pager selects a page, then forwards the position to the
 * fragment. Exactly one tab gets the selected background and white text, and the other two get the
 * plain background and black text.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/** Marks the tab of the selected page (with IM off, page 1 is Favourites) and tells the fragment. */
final class TabPageChangeListener implements ViewPager.OnPageChangeListener {
	/**
	 * Backgrounds are indexed like the tabs array (left, middle, right); SELECTED holds the
	 * matching highlighted variants.
	 */
	private static final int[] PLAIN = { R.drawable.viewpager_tab_background_left,
			R.drawable.viewpager_tab_background_middle, R.drawable.viewpager_tab_background_right };
	private static final int[] SELECTED = { R.drawable.viewpager_tab_background_left_selected,
			R.drawable.viewpager_tab_background_middle_selected, R.drawable.viewpager_tab_background_right_selected };
	final PhoneBookFrargment fragment;

	TabPageChangeListener(PhoneBookFrargment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPageSelected(int position) {
		TextView[] tabs = { fragment.allTab, fragment.subscribedNumbersTab, fragment.favouritesTab };
		// While the subscribed tab is hidden only two pages exist, so any page past 0 maps to the
		// favourites tab (page 1 gives tab 2); otherwise page and tab match.
		int tab = position > 0 && fragment.subscribedNumbersTab.getVisibility() == View.GONE ? 2 : position;
		for (int i = 0; i < 3; i++) {
			tabs[i].setBackgroundResource(i == tab ? SELECTED[i] : PLAIN[i]);
			tabs[i].setTextColor(fragment.getResources().getColor(i == tab ? R.color.white : R.color.black));
		}
		// The unmapped page position is what the fragment receives.
		fragment.onTabSelected(position);
	}

	@Override
	public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int position) {
	}
}

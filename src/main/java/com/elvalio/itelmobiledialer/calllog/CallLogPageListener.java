/*
 * Keeps the three tab labels of CallLogActivity in step with the ViewPager. When a page is
 * selected, its tab gets the selected background and white text and the other two get plain
 * backgrounds and black text. When the scroll state changes, one of the activity's fragments is
 * told to leave edit mode.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.support.v4.view.ViewPager;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

final class CallLogPageListener implements ViewPager.OnPageChangeListener {
	final CallLogActivity activity;

	CallLogPageListener(CallLogActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public final void onPageSelected(int page) {
		// Pages 0, 1 and 2 map to the left, middle and right tabs; any other index changes
		// nothing.
		switch (page) {
		case 0:
			activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
			activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

			activity.leftTab.setTextColor(activity.getResources().getColor(R.color.white));
			activity.middleTab.setTextColor(activity.getResources().getColor(R.color.black));
			activity.rightTab.setTextColor(activity.getResources().getColor(R.color.black));

			break;
		case 1:
			activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
			activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

			activity.leftTab.setTextColor(activity.getResources().getColor(R.color.black));
			activity.middleTab.setTextColor(activity.getResources().getColor(R.color.white));
			activity.rightTab.setTextColor(activity.getResources().getColor(R.color.black));

			break;
		case 2:
			activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);

			activity.leftTab.setTextColor(activity.getResources().getColor(R.color.black));
			activity.middleTab.setTextColor(activity.getResources().getColor(R.color.black));
			activity.rightTab.setTextColor(activity.getResources().getColor(R.color.white));
			break;
		}
	}

	/**
	 * Takes the fragment of the page that was left out of edit mode.
	 */
	@Override
	public final void onPageScrollStateChanged(int position) {

		// ViewPager passes a scroll state here (0 idle, 1 dragging, 2 settling), so the fragment
		// chosen depends on that state; with no left fragment, state 0 goes to the middle one.
		switch (position) {
		case 0:
			if (activity.leftFragment != null) activity.leftFragment.exitEditMode();
			else
				activity.middleFragment.exitEditMode();
			break;
		case 1:
			activity.middleFragment.exitEditMode();
			break;
		case 2:
			activity.rightFragment.exitEditMode();
			break;
		}
	}

}

/*
 * Keeps the IMS screen's three tab labels and its action buttons in step with the ViewPager, and
 * drops list selection as paging moves. It works directly on the fields and static helpers of the
 * IMSFragmentActivity it is given. onPageSelected restyles the messagesTab, groupTab and statusTab
 * views, and onPageScrollStateChanged calls exitSelectionMode on historyFragment or groupFragment.
 */
package com.elvalio.itelmobiledialer.ims;

import android.support.v4.view.ViewPager;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

final class TabPageChangeListener
	implements ViewPager.OnPageChangeListener
{
	/**
	 * The tab views and fragments are read on every callback, so they must be set before the pager
	 * delivers events.
	 */
	final IMSFragmentActivity activity;

	TabPageChangeListener(IMSFragmentActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onPageSelected(int position)
	{
		// Exactly one tab gets its selected background and white text, and the other two get plain
		// backgrounds and black text. Positions 0 and 1 both call showActionButtons and 2 calls
		// hideActionButtons. Any other position changes nothing.
		switch(position)
		{
		case 0:
			activity.messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
			activity.groupTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			activity.statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
			activity.messagesTab.setTextColor(activity.getResources().getColor(android.R.color.white));
			activity.groupTab.setTextColor(activity.getResources().getColor(android.R.color.black));
			activity.statusTab.setTextColor(activity.getResources().getColor(android.R.color.black));
			IMSFragmentActivity.showActionButtons(activity);
			break;

		case 1:
			activity.messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			activity.groupTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
			activity.statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
			activity.messagesTab.setTextColor(activity.getResources().getColor(android.R.color.black));
			activity.groupTab.setTextColor(activity.getResources().getColor(android.R.color.white));
			activity.statusTab.setTextColor(activity.getResources().getColor(android.R.color.black));
			IMSFragmentActivity.showActionButtons(activity);
			break;

		case 2:
			activity.messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			activity.groupTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			activity.statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
			activity.messagesTab.setTextColor(activity.getResources().getColor(android.R.color.black));
			activity.groupTab.setTextColor(activity.getResources().getColor(android.R.color.black));
			activity.statusTab.setTextColor(activity.getResources().getColor(android.R.color.white));
			IMSFragmentActivity.hideActionButtons(activity);
			break;

		default:
			break;
		}
	}

	/**
	 * Intermediate scroll offsets are not used.
	 */
	@Override
	public final void onPageScrolled(int position, float offset, int positionOffsetPixels)
	{
	}

	@Override
	public final void onPageScrollStateChanged(int position)
	{
		// The argument is a ViewPager scroll state, not a page. 0 is SCROLL_STATE_IDLE and 1 is
		// SCROLL_STATE_DRAGGING, so the history list leaves selection mode whenever paging comes
		// to rest and the group list leaves it as soon as a drag starts. 2, settling, does
		// nothing.
		switch(position)
		{
		case 0:
			activity.historyFragment.exitSelectionMode();
			break;

		case 1:
			activity.groupFragment.exitSelectionMode();
			break;

		default:
			break;
		}
	}
}

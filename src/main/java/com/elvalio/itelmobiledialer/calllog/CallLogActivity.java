/*
 * Hosts the call-log pages in a ViewPager: page 0 is a CallLogFragment, and pages 1 and 2 are
 * CallLogTabFragments, the last with type 1. onClick serves the three tab labels and the delete
 * button. A tab jumps to its page, and delete toggles edit mode on the page shown. Back is handed
 * to the parent RootActivity.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.util.ArrayList;

/** Call log tab of RootActivity: all, missed and received calls in a pager, and the edit-mode button. */
public class CallLogActivity extends FragmentActivity {

	TextView leftTab, middleTab, rightTab;
	CallLogFragment leftFragment;
	CallLogTabFragment middleFragment, rightFragment;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog_activity);
		leftTab = (TextView) findViewById(R.id.calllog_tab_all);
		middleTab = (TextView) findViewById(R.id.calllog_tab_missed);
		rightTab = (TextView) findViewById(R.id.calllog_tab_right);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// This order fixes the page indexes 0, 1 and 2 that onClick relies on.
		ArrayList pages = new ArrayList();
		pages.add(leftFragment = new CallLogFragment());
		pages.add(middleFragment = new CallLogTabFragment());
		pages.add(rightFragment = new CallLogTabFragment());
		// The middle page keeps the field's default type.
		rightFragment.type = 1;
		viewPager.setAdapter(new CallLogPagerAdapter(getSupportFragmentManager(), pages));
		viewPager.setOnPageChangeListener(new CallLogPageListener(this));
	}

	/** Back returns to the dial pad, as on the contacts and messages tabs. */
	@Override
	public void onBackPressed() {
		((RootActivity) getParent()).handleBackPress();
	}

	public void onClick(View view) {
		int page = viewPager.getCurrentItem();
		// Any view other than the delete button counts as a tab: the left label goes to 0, the
		// middle to 1, anything else to 2.
		if (view.getId() != R.id.delete_call_log) viewPager.setCurrentItem(view == leftTab ? 0 : view == middleTab ? 1 : 2);
		else if (page == 0) leftFragment.toggleEditMode();
		else (page == 1 ? middleFragment : rightFragment).toggleEditMode();
	}
}

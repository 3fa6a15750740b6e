package com.elvalio.itelmobiledialer.calllog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.util.ArrayList;

/** Call log tab of RootActivity: all calls and missed calls in a pager, and the edit-mode button. */
public class CallLogActivity extends FragmentActivity {

	TextView leftTab, middleTab, rightTab;
	CallLogFragment leftFragment;
	CallLogTabFragment middleFragment;
	/** no third list in the call log: stays null, its tab hidden */
	CallLogTabFragment rightFragment;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog_activity);
		leftTab = (TextView) findViewById(R.id.calllog_tab_all);
		middleTab = (TextView) findViewById(R.id.calllog_tab_missed);
		rightTab = (TextView) findViewById(R.id.calllog_tab_right);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		ArrayList pages = new ArrayList();
		pages.add(leftFragment = new CallLogFragment());
		pages.add(middleFragment = new CallLogTabFragment());
		viewPager.a(new CallLogPagerAdapter(b(), pages));
		viewPager.a(new CallLogPageListener(this));
	}

	public void onClick(View view) {
		if (view.getId() == R.id.delete_call_log) {
			if (viewPager.b() == 0) leftFragment.toggleEditMode();
			else middleFragment.toggleEditMode();
		} else viewPager.a(view.getId() == R.id.calllog_tab_all ? 0 : 1);
	}
}

/*
 * Hosts three pages (conversation history, group history and status change) in a ViewPager, with
 * three tab labels kept in step with the current page. onCreate builds the fragment list in a
 * fixed order, and onClick relies on that order to move the pager and to choose which history page
 * gets the delete toggle. The create button opens the people picker with request 1001, and
 * onActivityResult turns the picked numbers into a SendMessageActivity launch. The activity
 * expects to run inside a RootActivity parent, which receives back presses and refresh requests.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.calllog.CallLogPagerAdapter;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.ActivityResumeHandler;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.util.ArrayList;

public class IMSFragmentActivity extends FragmentActivity {

	private ViewPager viewPager;
	TextView messagesTab, groupTab, statusTab;
	Button deleteButton, createButton;
	private FragmentPagerAdapter pagerAdapter;
	ArrayList fragments = new ArrayList();
	ImsHistoryFragment historyFragment = null;
	ImsHistoryFragment2 groupFragment = null;
	private StatusChangeFragment statusFragment = null;

	// Shows the delete and create buttons
	static void showActionButtons(IMSFragmentActivity activity) {
		activity.deleteButton.setVisibility(View.VISIBLE);
		activity.createButton.setVisibility(View.VISIBLE);
	}

	// Hides the delete and create buttons
	static void hideActionButtons(IMSFragmentActivity activity) {
		activity.deleteButton.setVisibility(View.GONE);
		activity.createButton.setVisibility(View.GONE);
	}

	public final void notifyRootActivity() {
		// Works only while this activity is embedded in a RootActivity; getParent() is cast
		// without a check.
		RootActivity rootActivity = (RootActivity) getParent();
		rootActivity.refresh();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Check which request we're responding to
		if (requestCode == 1001) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				String selectedNumbers[];
				ArrayList numList = data.getStringArrayListExtra("selectednumbers");
				String groupName = data.getStringExtra("groupname");
				Log.d("MobileDialer", "Selected numbers " + numList);
				Intent intent = new Intent(this, SendMessageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				// One picked number opens a plain conversation through the "number" extra; two or
				// more, e.g. ["A","B"], become a String[2] sent with the group name and
				// create_group set to true.
				if (numList.size() == 1) {
					intent.putExtra("number", (String) numList.get(0));
				} else {
					selectedNumbers = new String[numList.size()];
					// Passing a presized String[] makes toArray return a typed String[] instead of
					// Object[].
					selectedNumbers = (String[]) numList.toArray(selectedNumbers);
					intent.putExtra("selectednumbers", selectedNumbers);
					intent.putExtra("groupname", groupName);
					intent.putExtra("create_group", true);
				}
				startActivity(intent);
				// User cancelled the selection
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
			}
		} else super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View view) {

		Log.v("Tab id", view.getId() + "");

		// Each tab case highlights exactly one tab (selected drawable, white text), resets the
		// other two to black text, then moves the pager to the matching position.
		switch (view.getId()) {
		case R.id.messages:
			messagesTab
					.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
			groupTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
			messagesTab.setTextColor(getResources().getColor(android.R.color.white));
			groupTab.setTextColor(getResources().getColor(android.R.color.black));			
			statusTab.setTextColor(getResources().getColor(android.R.color.black));

			viewPager.setCurrentItem(0);
			break;
		case R.id.group_messages:
			messagesTab
					.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			groupTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
			statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);			
			messagesTab.setTextColor(getResources().getColor(android.R.color.black));
			groupTab.setTextColor(getResources().getColor(android.R.color.white));
			statusTab.setTextColor(getResources().getColor(android.R.color.black));			

			viewPager.setCurrentItem(1);
			break;
		case R.id.status:
			messagesTab
					.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			groupTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);			
			messagesTab.setTextColor(getResources().getColor(android.R.color.black));
			groupTab.setTextColor(getResources().getColor(android.R.color.black));
			statusTab.setTextColor(getResources().getColor(android.R.color.white));	
			
			viewPager.setCurrentItem(2);
			break;
		case R.id.delete_ims_log:
			// Only the two history pages support selection; on the status page (position 2) the
			// delete button does nothing.
			int position = viewPager.getCurrentItem();
			
			if (position == 0) {
				historyFragment.toggleSelectionMode();
			}
			else if (position == 1) {
				groupFragment.toggleSelectionMode();
			}
			break;
		case R.id.create_new_button:
			Intent intent = new Intent(this, IMSPeopleSelectionActivity.class);
			intent.putExtra("showgroupname", true);
			startActivityForResult(intent, 1001);
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		setContentView(R.layout.ims_main_layout);

		messagesTab = (TextView) findViewById(R.id.messages);
		groupTab = (TextView) findViewById(R.id.group_messages);
		statusTab = (TextView) findViewById(R.id.status);

		deleteButton = (Button) findViewById(R.id.delete_ims_log);
		createButton = (Button) findViewById(R.id.create_new_button);

		viewPager = (ViewPager) findViewById(R.id.viewPager);

		// The order of adds fixes the pager positions 0, 1 and 2 that onClick uses in
		// setCurrentItem and checks against getCurrentItem.
		historyFragment = new ImsHistoryFragment();
		fragments.add(historyFragment);
		groupFragment = new ImsHistoryFragment2();
		fragments.add(groupFragment);
		statusFragment = new StatusChangeFragment();
		fragments.add(statusFragment);
		pagerAdapter = new CallLogPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		
		// Only the first tab is highlighted at start, matching setCurrentItem(0) above.
		messagesTab
				.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);		
		messagesTab.setTextColor(getResources().getColor(android.R.color.white));
	
		// Swipes are reported to TabPageChangeListener, which gets this activity so it can reach
		// the tabs and buttons.
		viewPager.setOnPageChangeListener(new TabPageChangeListener(this));
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back is handed to the parent RootActivity and reported as handled; every other key
        // returns false without reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((RootActivity) getParent()).handleBackPress();
            handled = true;
        }

        return handled;
    }

	@Override
	protected void onResume() {
		// The shared resume handler runs before the framework's own resume work.
		ActivityResumeHandler.getInstance(this).handleResume();
		super.onResume();
	}
}

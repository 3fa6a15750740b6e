/*
 * Builds a swipeable phone book whose pages are a ContactsFragment first, then a
 * SubscribedNumbersFragment only when SIPProvider's IM flag is set, and a ContactViewFragment
 * last. The three tab views move the pager to pages 0, 1 and 2, and a TabPageChangeListener is
 * registered for page changes. onTabSelected refreshes or clears pages only while a details
 * fragment is present in the layout.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.util.ArrayList;

public class PhoneBookFrargment extends Fragment implements View.OnClickListener,
		OnContactClickedListener {

	private ViewPager viewPager;
	private PhoneBookPagerAdapter pagerAdapter;
	TextView allTab, subscribedNumbersTab, favouritesTab;
	private SubscribedNumbersFragment subscribedNumbersFragment;
	private ContactViewFragment contactViewFragment;
	private ContactsFragment favouritesFragment;

	View rootView;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater
				.inflate(R.layout.phonebook_main, container, false);

		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

		// Insertion order sets the page index of each fragment.
		final ArrayList<Fragment> listOfFragments = new ArrayList<Fragment>();

		favouritesFragment = new ContactsFragment();
		contactViewFragment = new ContactViewFragment();

		allTab = (TextView) rootView.findViewById(R.id.all_tab);
		subscribedNumbersTab = (TextView) rootView
				.findViewById(R.id.subscribed_numbers_tab);
		favouritesTab = (TextView) rootView.findViewById(R.id.favourites_tab);

		listOfFragments.add(favouritesFragment);

		// Decides the page count: 3 with IM, 2 without.
		if (SIPProvider.getInstance().IM) {
			subscribedNumbersFragment = new SubscribedNumbersFragment();
			listOfFragments.add(subscribedNumbersFragment);

		} else {
			// Hidden so its click, which asks for page 1, cannot be made.
			subscribedNumbersTab.setVisibility(View.GONE);
		}

		listOfFragments.add(contactViewFragment);
		pagerAdapter = new PhoneBookPagerAdapter(PhoneBookFrargment.this,
				listOfFragments);
		viewPager.setAdapter(pagerAdapter);

		viewPager.setCurrentItem(0);

		allTab.setOnClickListener(this);
		subscribedNumbersTab.setOnClickListener(this);
		favouritesTab.setOnClickListener(this);
		// Removes earlier listeners before the single listener below is set.
		viewPager.clearOnPageChangeListeners();

		// Page 0's tab is styled as selected here because the initial setCurrentItem(0) runs
		// before the page listener is set.
		allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
		allTab.setTextColor(getResources().getColor(R.color.white));

		viewPager.setOnPageChangeListener(new TabPageChangeListener(this));
		return rootView;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final void onTabSelected(int position) {
		ShowDetailsFragment detailsFragment = (ShowDetailsFragment) ((FragmentActivity) getActivity())
				.getSupportFragmentManager()
				.findFragmentById(R.id.showdetails_fragment);
		if (detailsFragment != null) {
			// Only positions 1 and 2 act; any other position does nothing.
			if (position == 1) {
				Log.d("Mkhan", "From Contact View");
				// The contact view is the last page: 1, or 2 after the subscribed numbers.
				((ContactViewFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCount() - 1))
						.refresh();
			} else if (position == 2) {
				Log.d("Mkhan", "From Show Fav");
				((ContactsFragment) pagerAdapter.instantiateItem(
						viewPager, 0)).clearSelection();
			}
		}
	}

	@Override
	public void onClick(View v) {
		Log.v("Tab id", "" + v.getId());
		switch (v.getId()) {
		case R.id.all_tab:
			viewPager.setCurrentItem(0);
			
			break;
		case R.id.subscribed_numbers_tab:
			viewPager.setCurrentItem(1);
			
			break;
		case R.id.favourites_tab:
			// Without IM there are only two pages, so ViewPager clamps index 2 to page 1, the
			// contact view.
			viewPager.setCurrentItem(2);
			
			break;
		default:
			break;
		}
	}
}

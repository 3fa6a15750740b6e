/*
 * Hosts the phone book list in fragment_container and shows contact details in one of two ways. It
 * either updates a ShowDetailsFragment already in the layout or replaces the list with a new one
 * on the back stack. Back presses first hide the details options layout, then pop the back stack,
 * and otherwise pass to the parent RootActivity.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

public class PhoneBookContainerActivity extends FragmentActivity implements DetailsCallback {

	private PhoneBookFrargment mPhoneBookFragment;

	@Override
	public final void showDetailsFragment(Bundle bundle) {

		// Found by id only when the layout itself contains a details fragment; a fragment added by
		// the replace below is reached by its tag instead.
		ShowDetailsFragment oldfrag = (ShowDetailsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.showdetails_fragment);
		// new fragment
		if (oldfrag == null) {

			ShowDetailsFragment newFragment = new ShowDetailsFragment();
			newFragment.setArguments(bundle);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, newFragment,
					"showDetailsFragment");
			// Back then restores the list fragment.
			transaction.addToBackStack(null);
			transaction.commit();
		}

		else {
			oldfrag.updateContact(bundle);
		}
	}

	/**
	 * Same steps as the first branch of onBackPressed, but does nothing when no details fragment
	 * or no options layout is found, and never hands off to the parent.
	 */
	public final void handleBackPress() {
		// detect only if ShowDetails Fragment is present
		if ((getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null)
				|| (getSupportFragmentManager().findFragmentByTag("showDetailsFragment") != null)) {

			View optionsLayout = findViewById(R.id.show_options_layout);
			ListView phoneList = (ListView) findViewById(R.id.phoneno);

			if (optionsLayout != null) {

				if (optionsLayout.getVisibility() == View.VISIBLE) {
					optionsLayout.setVisibility(View.GONE);
					// phoneList is assumed to exist whenever the options layout does.
					phoneList.setClickable(true);
				} else {
					super.onBackPressed();
				}

			}

		}
	}

	@Override
	public void onBackPressed() {

		// detect only if ShowDetails Fragment is present
		if ((getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null)
				|| (getSupportFragmentManager().findFragmentByTag("showDetailsFragment") != null)) {

			View optionsLayout = findViewById(R.id.show_options_layout);
			ListView phoneList = (ListView) findViewById(R.id.phoneno);

			if (optionsLayout != null) {

				if (optionsLayout.getVisibility() == View.VISIBLE) {
					optionsLayout.setVisibility(View.GONE);
					phoneList.setClickable(true);
				} else {
					super.onBackPressed();
				}
				// A details fragment without an options layout falls through to the parent.
				return;
			}

		}
		((RootActivity) getParent()).handleBackPress();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_book_container);

		// Check wheather the layout has a fragment container or not
		if (findViewById(R.id.fragment_container) != null) {

			// avoids creating new fragment
			if (savedInstanceState != null)
				return;

			// create the fragment which loads the contacts

			mPhoneBookFragment = new PhoneBookFrargment();

			mPhoneBookFragment.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mPhoneBookFragment)
					.commit();

		} else {
			findViewById(R.id.title).setVisibility(View.GONE);
		}
	}
}

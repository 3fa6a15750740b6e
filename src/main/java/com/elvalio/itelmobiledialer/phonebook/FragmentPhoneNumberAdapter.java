/*
 * Reuses PhoneNumberAdapter's row binding for the details pane, but sends row clicks to the
 * fragment instead of an activity: the clicked number is stored and the options layout is shown.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/** PhoneNumberAdapter for the details pane. */
final class FragmentPhoneNumberAdapter extends PhoneNumberAdapter {
	private final ShowDetailsFragment fragment;

	FragmentPhoneNumberAdapter(ShowDetailsFragment fragment, Context context, ArrayList numbers) {
		// No activity is passed because this subclass overrides onClick, the only place the base
		// class reads it.
		super(null, context, numbers);
		this.fragment = fragment;
	}

	@Override
	public void onClick(View row) {
		if (fragment.optionsLayout.getVisibility() == View.VISIBLE)
			return;
		fragment.phoneNumber = ((TextView) row).getText().toString();
		fragment.optionsLayout.setVisibility(View.VISIBLE);
		((View) row.getParent()).setClickable(false);
	}
}

package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactHelper;

/** Toggles the star of the shown contact (none yet in an empty two-pane fragment). */
final class FragmentFavouriteListener implements View.OnClickListener {
	final ShowDetailsFragment fragment;

	FragmentFavouriteListener(ShowDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if (fragment.contactId == null)
			return;
		ContactHelper.setFavourite(fragment.getActivity(), fragment.contactId, !ContactHelper.isFavourite(fragment.getActivity(), fragment.contactId + ""));
		fragment.refreshFavouriteButton();
	}
}

/*
 * Reads the contact's current star, writes its opposite, then updates the favourite button to
 * match.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactHelper;

/** Toggles the contact's star. */
final class ActivityFavouriteListener implements View.OnClickListener {
	final ShowDetailsActivity activity;

	ActivityFavouriteListener(ShowDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		ContactHelper.setFavourite(activity, activity.contactId, !ContactHelper.isFavourite(activity, activity.contactId + ""));
		activity.refreshFavouriteButton();
	}
}

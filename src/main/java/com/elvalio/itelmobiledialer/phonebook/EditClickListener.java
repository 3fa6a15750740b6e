/*
 * Handles a click on the details pane's edit control by starting the platform contact editor for
 * the fragment's current contact id; it does nothing while no contact is shown.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract.Contacts;
import android.view.View;

/** Opens the system editor for the shown contact. */
final class EditClickListener implements View.OnClickListener {
	final ShowDetailsFragment fragment;

	EditClickListener(ShowDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if (fragment.contactId != null)
			fragment.startActivity(new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(Contacts.CONTENT_URI, fragment.contactId)));
	}
}

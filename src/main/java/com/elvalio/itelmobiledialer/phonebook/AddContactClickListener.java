package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.provider.ContactsContract.Contacts;
import android.view.View;

/** Opens the system screen for a new contact; the contacts loader picks it up by itself. */
final class AddContactClickListener implements View.OnClickListener {
	final ContactsFragment fragment;

	AddContactClickListener(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		fragment.startActivity(new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI));
	}
}

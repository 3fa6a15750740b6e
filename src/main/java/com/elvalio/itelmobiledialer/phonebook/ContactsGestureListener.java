package com.elvalio.itelmobiledialer.phonebook;

import android.view.GestureDetector;

/** Gestures on the contact list; the fragment does not keep its detector, so it stays inert. */
final class ContactsGestureListener extends GestureDetector.SimpleOnGestureListener {
	final ContactsFragment fragment;

	ContactsGestureListener(ContactsFragment fragment) {
		this.fragment = fragment;
	}
}

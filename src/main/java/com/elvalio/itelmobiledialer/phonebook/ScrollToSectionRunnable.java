package com.elvalio.itelmobiledialer.phonebook;

/** Shows the section letter in the bubble over the list. */
final class ScrollToSectionRunnable implements Runnable {
	final ContactsFragment fragment;
	final String label;

	ScrollToSectionRunnable(ContactsFragment fragment, String label) {
		this.fragment = fragment;
		this.label = label;
	}

	@Override
	public void run() {
		fragment.scrollText.setText(label);
	}
}

/*
 * After each edit of the search field, restarts loader 0 with the fragment as its callbacks, so
 * the list is queried again.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.text.Editable;
import android.text.TextWatcher;

/** Restarts the contacts loader, which reads the search text again. */
final class SearchTextWatcher implements TextWatcher {
	final ContactsFragment fragment;

	SearchTextWatcher(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The shared static flag is cleared before the restart, so it reads false until the
		// fragment sets it again.
		ContactsFragment.dataLoaded = false;
		fragment.getLoaderManager().restartLoader(0, null, fragment);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}

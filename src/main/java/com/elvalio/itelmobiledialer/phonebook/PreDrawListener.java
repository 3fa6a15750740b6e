/*
 * Pre-draw hook that returns true on every call, so no drawing pass is ever cancelled.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.ViewTreeObserver;

/** Lets every frame draw. */
final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	final ContactsFragment fragment;

	PreDrawListener(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onPreDraw() {
		return true;
	}
}

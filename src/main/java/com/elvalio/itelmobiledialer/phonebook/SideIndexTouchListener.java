/*
 * Drives the side index from raw touches. A press records its point and scrolls at once, each
 * event reaches the fragment's gesture detector, and lifting or cancelling hides the letter
 * bubble.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

/** Touching the side index jumps to its section; the letter bubble hides on release. */
final class SideIndexTouchListener implements View.OnTouchListener {
	final ContactsFragment fragment;

	SideIndexTouchListener(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			ContactsFragment.downTouchX = ContactsFragment.lastTouchX = event.getX();
			ContactsFragment.downTouchY = ContactsFragment.lastTouchY = event.getY();
			fragment.scrollToSideIndex();
		}
		// The down event goes to the detector too, so it can recognise the drag that follows.
		fragment.gestureDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			fragment.scrollText.setVisibility(View.INVISIBLE);
		// Returning true keeps the rest of this touch stream coming to the view.
		return true;
	}
}

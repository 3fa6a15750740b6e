package com.elvalio.itelmobiledialer.phonebook;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** A drag along the side index scrolls the list to the section under the finger. */
final class SideGestureListener extends GestureDetector.SimpleOnGestureListener {
	final ContactsFragment fragment;

	SideGestureListener(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		ContactsFragment.lastTouchX = e2.getX();
		ContactsFragment.lastTouchY = e2.getY();
		if (e2.getY() >= 0 && e2.getY() < fragment.sideIndex.getHeight())
			fragment.scrollToSideIndex();
		return true;
	}
}

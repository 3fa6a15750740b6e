/*
 * Sets the drawer handle to an up arrow once the dial pad drawer closes. DialpadOpenListener sets
 * the down arrow on opening.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;

final class DialpadCloseListener implements MultiDirectionSlidingDrawer.OnDrawerCloseListener {
	final CallFrameGUIActivity activity;

	DialpadCloseListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDrawerClosed() {
		activity.handleImage.setImageResource(android.R.drawable.arrow_up_float);
	}
}

/*
 * Sets the drawer handle to a down arrow once the dial pad drawer opens. DialpadCloseListener sets
 * the up arrow on closing.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;

final class DialpadOpenListener implements MultiDirectionSlidingDrawer.OnDrawerOpenListener {
	final CallFrameGUIActivity activity;

	DialpadOpenListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDrawerOpened() {
		activity.handleImage.setImageResource(android.R.drawable.arrow_down_float);
	}
}

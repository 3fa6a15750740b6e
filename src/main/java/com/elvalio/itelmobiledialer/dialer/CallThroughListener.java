/*
 * Places the dialer's pendingNumber as a CALL_THROUGH call when clicked. The button index is
 * ignored, so any button bound to this listener does the same.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/** Routing dialog 14: call through the operator's access number. */
final class CallThroughListener implements DialogInterface.OnClickListener {
	final ITelMobileDialerGUI gui;

	CallThroughListener(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		gui.placeCall(gui.pendingNumber, RootActivity.CALL_THROUGH);
	}
}

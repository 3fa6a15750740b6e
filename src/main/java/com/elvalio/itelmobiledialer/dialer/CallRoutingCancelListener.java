package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/** No call; the number stays in the pad. */
final class CallRoutingCancelListener implements DialogInterface.OnCancelListener {
	final ITelMobileDialerGUI gui;

	CallRoutingCancelListener(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		gui.pendingNumber = null;
	}
}

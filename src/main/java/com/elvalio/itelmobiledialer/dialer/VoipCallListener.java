package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/** Routing dialog 14: call over VoIP in the mode dialNumber was given. */
final class VoipCallListener implements DialogInterface.OnClickListener {
	final ITelMobileDialerGUI gui;

	VoipCallListener(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		gui.placeCall(gui.pendingNumber, gui.pendingMode);
	}
}

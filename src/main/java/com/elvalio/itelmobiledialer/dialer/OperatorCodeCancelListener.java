package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/** Drops the dialog so the next opening starts with an empty field. */
final class OperatorCodeCancelListener implements DialogInterface.OnCancelListener {
	final ITelMobileDialerGUI gui;

	OperatorCodeCancelListener(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		gui.removeDialog(3);
	}
}

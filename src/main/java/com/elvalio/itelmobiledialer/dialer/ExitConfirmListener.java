/*
 * Calls the dialer's exitDialer on any button of the dialog it is attached to, ignoring which one.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class ExitConfirmListener implements DialogInterface.OnClickListener {
	final ITelMobileDialerGUI gui;

	ExitConfirmListener(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		gui.exitDialer();
	}
}

package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/** Without an account nothing can be called, so No closes the application. */
final class CredentialNoListener implements DialogInterface.OnClickListener {
	final ITelMobileDialerGUI gui;

	CredentialNoListener(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		gui.exitDialer();
	}
}

package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/** Stays without an account (settings remain in the menu) and says so in the status line. */
final class CredentialCancelListener implements DialogInterface.OnCancelListener {
	final ITelMobileDialerGUI gui;

	CredentialCancelListener(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		gui.setStatusText(gui.getString(R.string.empty_credential_title));
	}
}

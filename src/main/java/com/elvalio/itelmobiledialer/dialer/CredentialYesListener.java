/*
 * Opens settings through SettingsActivity.open, with the dialer as context, whenever this click
 * listener fires, whichever button was pressed.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class CredentialYesListener implements DialogInterface.OnClickListener {
	final ITelMobileDialerGUI gui;

	CredentialYesListener(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		SettingsActivity.open(gui);
	}
}

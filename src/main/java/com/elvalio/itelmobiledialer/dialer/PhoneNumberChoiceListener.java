package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/** Puts the number picked in dialog 4 in the pad, digits only as for a single number. */
final class PhoneNumberChoiceListener implements DialogInterface.OnClickListener {
	final ITelMobileDialerGUI gui;

	PhoneNumberChoiceListener(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		gui.setNumber(((String) gui.phoneNumbers.get(which)).replaceAll("\\D", ""));
	}
}

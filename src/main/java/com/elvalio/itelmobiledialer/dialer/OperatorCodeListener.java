package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

/** Keeps the operator code typed in dialog 3 and registers again with it. */
final class OperatorCodeListener implements DialogInterface.OnClickListener {
	final ITelMobileDialerGUI gui;
	final EditText code;

	OperatorCodeListener(ITelMobileDialerGUI gui, EditText code) {
		this.gui = gui;
		this.code = code;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		gui.preferences.edit().putString("operator_code", code.getText().toString()).commit();
		gui.reRegister();
	}
}

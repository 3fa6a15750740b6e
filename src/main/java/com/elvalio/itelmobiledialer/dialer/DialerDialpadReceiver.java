package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Engine updates for the dial pad (extras of "com.elvalio.dialer.dialpad_intent_filter"). */
final class DialerDialpadReceiver extends BroadcastReceiver {
	final ITelMobileDialerGUI gui;

	DialerDialpadReceiver(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("registered")) gui.setRegistered(intent.getBooleanExtra("registered", false));
		if (intent.hasExtra("status")) {
			ITelMobileDialerGUI.statusMessage = intent.getStringExtra("status");
			gui.setStatusText(ITelMobileDialerGUI.statusMessage);
		}
		if (intent.getBooleanExtra("nonetwork", false)) gui.showDialog(12);
		// the info line is the root's (account and balance): news of a change refreshes it
		if (intent.hasExtra("info")) ITelMobileDialerGUI.refreshInfo(gui);
		if (intent.hasExtra("rate")) gui.updateRate(intent.getStringExtra("rate"));
		if (intent.getBooleanExtra("exit", false)) gui.finish();
	}
}

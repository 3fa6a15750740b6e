package com.elvalio.itelmobiledialer.dialer;

/** Applies the latest registration state; the status text itself comes with the broadcast. */
final class StatusTask implements Runnable {
	final ITelMobileDialerGUI gui;
	boolean registered;

	StatusTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		gui.setVoipEnabled(registered);
		// registration brings a new balance, so the info line and the rate are refreshed
		if (registered) ITelMobileDialerGUI.refreshInfo(gui);
	}
}

package com.elvalio.itelmobiledialer.dialer;

/** Redraws the display area from the kept texts: status, info line and the last message. */
final class DisplayTask implements Runnable {
	final ITelMobileDialerGUI gui;

	DisplayTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		gui.setStatusText(gui.statusText);
		gui.upperText.setText(gui.infoText);
		gui.displayText.setText(gui.pendingMessage);
	}
}

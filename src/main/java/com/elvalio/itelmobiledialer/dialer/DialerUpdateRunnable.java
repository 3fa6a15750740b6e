/*
 * Runs the dialer's refreshDisplay, so that call can be posted as a Runnable.
 */
package com.elvalio.itelmobiledialer.dialer;

final class DialerUpdateRunnable implements Runnable {
	final ITelMobileDialerGUI gui;

	DialerUpdateRunnable(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		gui.refreshDisplay();
	}
}

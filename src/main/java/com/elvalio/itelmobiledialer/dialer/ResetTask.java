/*
 * A Runnable acting on the dialer's fields; besides blanking the three views, it sets
 * pendingMessage to null.
 */
package com.elvalio.itelmobiledialer.dialer;

/** Clears the rate, minutes and message texts. */
final class ResetTask implements Runnable {
	final ITelMobileDialerGUI gui;

	ResetTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		gui.pendingMessage = null;
		gui.rateView.setText("");
		gui.costView.setText("");
		gui.displayText.setText("");
	}
}

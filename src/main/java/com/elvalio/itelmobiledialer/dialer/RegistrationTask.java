/*
 * Wraps the dialer's reRegister in a Runnable, so registration can run as a queued task.
 */
package com.elvalio.itelmobiledialer.dialer;

final class RegistrationTask implements Runnable {
	final ITelMobileDialerGUI gui;

	RegistrationTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		gui.reRegister();
	}
}

/*
 * Copies the dialer's kept infoText into its upper text view when run.
 */
package com.elvalio.itelmobiledialer.dialer;

final class InfoTask implements Runnable {
	final ITelMobileDialerGUI gui;

	InfoTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		gui.upperText.setText(gui.infoText);
	}
}

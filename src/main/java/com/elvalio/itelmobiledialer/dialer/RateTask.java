package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** Asks the engine for the rate of the typed number (answer comes back as "rate"); clears it without one. */
final class RateTask implements Runnable {
	final ITelMobileDialerGUI gui;

	RateTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		String number = gui.getNumber();
		if (number.length() != 0) {
			SIPProvider.getInstance().requestRate(number);
		} else {
			gui.rateView.setText("");
			gui.costView.setText("");
		}
	}
}

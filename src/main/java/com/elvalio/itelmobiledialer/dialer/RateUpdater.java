/*
 * A Runnable that writes a rate and a minutes value into the dialer's rate and cost views, using
 * the rate_label and minutes_label format strings.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

final class RateUpdater implements Runnable {
	final ITelMobileDialerGUI gui;
	final String rate, minutes;

	RateUpdater(ITelMobileDialerGUI gui, String rate, String minutes) {
		this.gui = gui;
		this.rate = rate;
		this.minutes = minutes;
	}

	@Override
	public final void run() {
		gui.rateView.setText(gui.getString(R.string.rate_label, rate));
		gui.costView.setText(gui.getString(R.string.minutes_label, minutes));
	}
}

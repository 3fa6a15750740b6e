/*
 * Fills the dialer's five view fields from its layout, then writes the stored statusText back into
 * the display through setStatusText.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.DynamicTextView;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/** Runs once after onCreate: binds the pad's views, shows the kept status, asks for credentials. */
final class StartupTask implements Runnable {
	final ITelMobileDialerGUI gui;

	StartupTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		gui.rateView = (TextView) gui.findViewById(R.id.rate_view);
		gui.costView = (TextView) gui.findViewById(R.id.cost_view);
		gui.statusView = (DynamicTextView) gui.findViewById(R.id.status_view);
		gui.upperText = (DynamicTextView) gui.findViewById(R.id.upper_text);
		gui.displayText = (DynamicTextView) gui.findViewById(R.id.display_text);
		gui.setStatusText(gui.statusText);
		// Settings opens when either the username or the password is empty, so a first start goes
		// straight to the account form as the dialer's request 1.
		if (gui.preferences.getString("username", "").length() == 0 || gui.preferences.getString("password", "").length() == 0)
			SettingsActivity.open(gui);
		// This still runs after settings were opened, because startActivityForResult returns at
		// once.
		ITelMobileDialerGUI.refreshInfo(gui);
	}
}

/*
 * This is a no-network dialog button that flags a pending reconnect on the dialer and then opens
 * the system wireless settings.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/** Opens the network settings; onResume re-registers on the way back. */
final class NoNetworkConnectListener implements DialogInterface.OnClickListener {
	final ITelMobileDialerGUI gui;

	NoNetworkConnectListener(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The flag is set before startActivity, so it is already in place when the dialer resumes
		// from the settings screen.
		ITelMobileDialerGUI.markReconnectPending(gui);
		gui.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}

package com.elvalio.itelmobiledialer.dialer;

/** Hides the transient popup, if one is showing. */
final class HideTask implements Runnable {
	final ITelMobileDialerGUI gui;

	HideTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		if (gui.popupWindow != null) gui.popupWindow.dismiss();
	}
}

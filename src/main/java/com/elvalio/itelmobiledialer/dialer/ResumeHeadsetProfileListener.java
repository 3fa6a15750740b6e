package com.elvalio.itelmobiledialer.dialer;

/** The retry after the Bluetooth settings: still no headset unchecks the toggle. */
final class ResumeHeadsetProfileListener extends HeadsetProfileListener {
	ResumeHeadsetProfileListener(CallFrameGUIActivity activity) {
		super(activity);
	}

	@Override
	final void noHeadset() {
		activity.bluetoothButton.setChecked(false);
	}
}

/*
 * Passes every checked-state change of the Bluetooth toggle straight to the call screen's
 * toggleBluetooth, whether the change came from the user or from code.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

final class BluetoothButtonListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	BluetoothButtonListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		activity.toggleBluetooth(checked);
	}
}

/*
 * Receives the headset profile proxy once Bluetooth binds it and keeps it on the call screen. The
 * proxy is cleared again on disconnect.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/** Routes audio to a connected headset; without one, opens the Bluetooth settings and retries on resume. */
class HeadsetProfileListener implements BluetoothProfile.ServiceListener {
	final CallFrameGUIActivity activity;

	HeadsetProfileListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(int profile, BluetoothProfile proxy) {
		activity.headset = (BluetoothHeadset) proxy;
		// Any one connected device is enough: the user is told and the engine is asked to start
		// Bluetooth audio.
		if (!activity.headset.getConnectedDevices().isEmpty()) {
			Toast.makeText(activity, R.string.bluetooth_on, Toast.LENGTH_LONG).show();
			activity.sendDialerBroadcast("from_call", "start_bluetooth");
		} else noHeadset();
	}

	void noHeadset() {
		// The pending mark is set before the settings screen starts, so it is already in place
		// when the call screen comes back.
		CallFrameGUIActivity.markBluetoothPending(activity);
		activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
	}

	@Override
	public final void onServiceDisconnected(int profile) {
		activity.headset = null;
	}
}

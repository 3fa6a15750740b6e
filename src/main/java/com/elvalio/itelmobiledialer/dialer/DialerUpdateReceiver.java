package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/** Call progress from the engine ("com.elvalio.dialer.broadcastfromdialer"): state, timer, quality. */
final class DialerUpdateReceiver extends BroadcastReceiver {
	final CallFrameGUIActivity activity;

	DialerUpdateReceiver(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra("state");
		// an incoming call keeps accept/decline until it is connected
		if ("ringing".equals(state)) activity.statusText.setText(R.string.call_state_ringing);
		else if ("connected".equals(state) || intent.hasExtra("timer")) { // the timer tells a late screen too
			activity.showInCallControls();
			activity.statusText.setText(R.string.call_state_connected);
		} else if ("ended".equals(state)) activity.hideQualityBar();
		if (intent.hasExtra("timer")) activity.timerText.setText(intent.getStringExtra("timer"));
		if (intent.getBooleanExtra("quality", false)) {
			activity.qualityBar.setVisibility(View.VISIBLE);
			CallFrameGUIActivity.updateLinkQuality(activity);
		}
	}
}

package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Dialer notices on the details screen: it closes when the app exits. */
final class DialerReceiver extends BroadcastReceiver {
	final ShowDetailsActivity activity;

	DialerReceiver(ShowDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra("exit", false))
			activity.finish();
	}
}

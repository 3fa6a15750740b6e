/*
 * Mirrors engine broadcasts on the invite screen. Each extra is checked on its own: status sets
 * the status text, registered sets the status icon, and an exit flag of true finishes the
 * activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class InviteDialpadReceiver extends BroadcastReceiver {
	final InviteFriendsActivity activity;

	InviteDialpadReceiver(InviteFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("status")) activity.setStatusText(intent.getStringExtra("status"));
		if (intent.hasExtra("registered")) activity.setStatusIcon(intent.getBooleanExtra("registered", false));
		if (intent.getBooleanExtra("exit", false)) activity.finish();
	}
}

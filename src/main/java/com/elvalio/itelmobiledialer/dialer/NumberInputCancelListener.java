package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/** Dismissed input dialog: dropped so it opens empty next time. */
final class NumberInputCancelListener implements DialogInterface.OnCancelListener {
	final InviteFriendsActivity activity;

	NumberInputCancelListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.removeDialog(103);
	}
}

package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/** Dismissed input dialog: dropped so it opens empty next time. */
final class EmailInputNegativeListener implements DialogInterface.OnClickListener {
	final InviteFriendsActivity activity;

	EmailInputNegativeListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(104);
	}
}

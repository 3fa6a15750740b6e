/*
 * A dialog button handler that passes the invite screen's selectedContactIds to
 * InviteFriendsActivity.sendSmsInvites, whatever button index it is given.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class SmsConfirmListener implements DialogInterface.OnClickListener {
	final InviteFriendsActivity activity;

	SmsConfirmListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		InviteFriendsActivity.sendSmsInvites(activity, activity.selectedContactIds);
	}
}

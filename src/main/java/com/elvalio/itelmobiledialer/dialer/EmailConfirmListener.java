/*
 * On click, passes selectedContactIds, as the contacts page has left it at that moment, to
 * InviteFriendsActivity.sendEmailInvites.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class EmailConfirmListener implements DialogInterface.OnClickListener {
	final InviteFriendsActivity activity;

	EmailConfirmListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		InviteFriendsActivity.sendEmailInvites(activity, activity.selectedContactIds);
	}
}

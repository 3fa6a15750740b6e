/*
 * A Runnable that sets the invite screen's registration_status image to the drawable it was built
 * with, looking the view up only when it runs.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.ImageView;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

final class StatusIconUpdater implements Runnable {
	final InviteFriendsActivity activity;
	final int drawableId;

	StatusIconUpdater(InviteFriendsActivity activity, int drawableId) {
		this.activity = activity;
		this.drawableId = drawableId;
	}

	@Override
	public final void run() {
		((ImageView) activity.findViewById(R.id.registration_status)).setImageResource(drawableId);
	}
}

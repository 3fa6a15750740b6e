/*
 * A Runnable that writes its text into the invite screen's registration_text view, looking the
 * view up each time it runs.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

final class StatusTextUpdater implements Runnable {
	final InviteFriendsActivity activity;
	final String text;

	StatusTextUpdater(InviteFriendsActivity activity, String text) {
		this.activity = activity;
		this.text = text;
	}

	@Override
	public final void run() {
		((TextView) activity.findViewById(R.id.registration_text)).setText(text);
	}
}

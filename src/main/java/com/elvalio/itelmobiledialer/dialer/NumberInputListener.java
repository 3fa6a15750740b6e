/*
 * Reads the number typed in the invite dialog and, unless it is blank, broadcasts a send-SMS
 * command carrying the invitation text. RootActivity's local command receiver picks it up and
 * sends it with SmsManager.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/** Dialog 103: the invitation SMS to the typed number, sent by the dialer like sendSmsInvites. */
final class NumberInputListener implements DialogInterface.OnClickListener {
	final InviteFriendsActivity activity;
	final EditText input;

	NumberInputListener(InviteFriendsActivity activity, EditText input) {
		this.activity = activity;
		this.input = input;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String number = input.getText().toString().trim();
		// A number made only of spaces trims to empty, and nothing is sent.
		if (number.length() == 0) return;
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("sendsms", "");
		// The receiver iterates "to1" as an array, so the single number is wrapped in a
		// one-element array.
		intent.putExtra("to1", new String[] { number });
		// replaceAll treats "name" as a regex, so it is replaced inside longer words too; for
		// example, "username" becomes "user" followed by the app name.
		intent.putExtra("compose", activity.getString(R.string.sms_content).replaceAll("name", activity.getString(R.string.app_name)));
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}
}

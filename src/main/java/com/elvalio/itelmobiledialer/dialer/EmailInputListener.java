/*
 * Builds a send intent addressed to what was typed into the dialog's field and starts it, so a
 * mail app composes the invitation.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/** Dialog 104: a mail composer with the invitation to the typed address, as sendEmailInvites. */
final class EmailInputListener implements DialogInterface.OnClickListener {
	final InviteFriendsActivity activity;
	final EditText input;

	EmailInputListener(InviteFriendsActivity activity, EditText input) {
		this.activity = activity;
		this.input = input;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String address = input.getText().toString().trim();
		// A blank or whitespace-only address sends nothing.
		if (address.length() == 0) return;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject));
		// replaceAll reads "name" as a regular expression, so every occurrence of name in the SMS
		// text becomes the app name.
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.sms_content).replaceAll("name", activity.getString(R.string.app_name)));
		// EXTRA_EMAIL takes an array of recipients; here it holds the one typed address.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		activity.startActivity(intent);
	}
}

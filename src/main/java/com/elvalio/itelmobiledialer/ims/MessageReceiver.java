package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/**
 * Message events ("newmessage", "groupcreated", "groupchanged", "presence", "changestatus") for the
 * open chat or the history list; the chat also hears the dialer's "registered" and "exit". Made in a
 * field initializer, so the constructors only keep the host.
 */
final class MessageReceiver extends BroadcastReceiver {

	final SendMessageActivity activity;
	final ImsHistoryFragment fragment;

	MessageReceiver(SendMessageActivity activity) {
		this.activity = activity;
		fragment = null;
	}

	MessageReceiver(ImsHistoryFragment fragment) {
		this.fragment = fragment;
		activity = null;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (fragment != null) {
			// Rows and unread badges of every conversation may have changed.
			if (fragment.getActivity() != null) fragment.getLoaderManager().restartLoader(0, null, fragment);
			return;
		}
		if (intent.hasExtra("registered")) activity.setStatusIcon(intent.getBooleanExtra("registered", false));
		if (intent.getBooleanExtra("exit", false)) activity.finish();
		CallLogDatabase db = activity.callLogDatabase;
		String groupId = intent.getStringExtra("groupcreated");
		if (groupId != null && SendMessageActivity.isGroupChat && SendMessageActivity.groupId == null) {
			// The group this chat asked for exists now: it may be used.
			SendMessageActivity.groupId = groupId;
			activity.messageInput.setEnabled(true);
			activity.messageInput.setHint(null);
			activity.showMessageSendingLayout();
		}
		if (groupId == null) groupId = intent.getStringExtra("groupchanged");
		boolean ownGroup = groupId != null && groupId.equals(SendMessageActivity.groupId);
		if (ownGroup) {
			activity.groupName = db.getGroupName(groupId);
			activity.nameView.setText(activity.groupName);
			activity.participants = db.getGroupMembers(groupId);
			activity.updateParticipants();
			int member = db.getGroupMembershipState(groupId) == 1 ? View.VISIBLE : View.GONE;
			activity.menuButton.setVisibility(member);
			activity.findViewById(R.id.message_sending_layout).setVisibility(member);
			activity.findViewById(R.id.textViewRemovePeople)
					.setVisibility(db.getGroupAdminState(groupId) == 1 ? View.VISIBLE : View.GONE);
		}
		String number = intent.getStringExtra("presence");
		if (number != null && number.equals(SendMessageActivity.number)) {
			int presence = db.getPresence(number);
			activity.statusIcon.setImageResource(presence == 1 ? android.R.drawable.presence_online
					: presence == 2 ? android.R.drawable.presence_busy
					: presence == 3 ? android.R.drawable.presence_away : android.R.drawable.presence_offline);
		}
		String chat = intent.getStringExtra("newmessage");
		if (ownGroup || intent.hasExtra("changestatus")
				|| chat != null && (chat.equals(SendMessageActivity.number) || chat.equals(SendMessageActivity.groupId)))
			activity.getSupportLoaderManager().restartLoader(0, null, activity);
	}
}

package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;

/** The newest 50 x loadCounter messages of the open chat, oldest first; marks the chat read. */
final class MessageLoader extends CursorLoader {

	final SendMessageActivity activity;

	MessageLoader(SendMessageActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}

	@Override
	public Cursor loadInBackground() {
		CallLogDatabase db = CallLogDatabase.getInstance(getContext());
		String number = SendMessageActivity.number, groupId = SendMessageActivity.groupId;
		// A group still being created has no id yet, hence no messages.
		if (number == null && groupId == null) return new MatrixCursor(new String[] { "_id" });
		// Only when something is unread: marking notifies the messages table, which reloads this loader.
		if ((groupId == null ? db.getUnreadCount(number) : db.getUnreadGroupCount(groupId)) > 0)
			db.markRead(number, groupId);
		Cursor cursor = db.getMessages(number, groupId, 50 * activity.loadCounter);
		activity.position = cursor.getCount();
		return cursor;
	}
}

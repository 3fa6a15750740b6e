package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;

/**
 * First positioning of the chat once its messages have arrived: the row whose id or number is the
 * target, else the last row. Then lets onLoadFinished move the list.
 */
final class ScrollToMessageTask implements Runnable {

	final SendMessageActivity activity;
	final String target;

	ScrollToMessageTask(SendMessageActivity activity, String target) {
		this.activity = activity;
		this.target = target;
	}

	@Override
	public final void run() {
		Cursor cursor = activity.chatAdapter.getCursor();
		if (cursor == null) {
			activity.messageList.postDelayed(this, 50);
			return;
		}
		int row = cursor.getCount() - 1;
		if (target != null)
			for (cursor.moveToPosition(-1); cursor.moveToNext();)
				if (target.equals(cursor.getString(cursor.getColumnIndex("_id")))
						|| target.equals(cursor.getString(cursor.getColumnIndex("number")))) {
					row = cursor.getPosition();
					break;
				}
		activity.messageList.setSelection(row);
		activity.loaderFinishedFlag = true;
	}
}

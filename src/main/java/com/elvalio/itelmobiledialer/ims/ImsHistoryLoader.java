/*
 * Runs the message-tab history query off the main thread and passes the cursor and its row count
 * back to the fragment. The row limit is 50 times fragment.loaderGeneration.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;

/** Latest message of each conversation matching the search, 50 rows a page. */
final class ImsHistoryLoader extends CursorLoader {

	final ImsHistoryFragment fragment;

	ImsHistoryLoader(ImsHistoryFragment fragment, Context context) {
		super(context);
		this.fragment = fragment;
	}

	@Override
	public Cursor loadInBackground() {
		// With loaderGeneration 3 the query returns at most 150 rows, filtered by fragment.query.
		Cursor cursor = CallLogDatabase.getInstance(getContext()).getConversations(fragment.query,
				50 * fragment.loaderGeneration);
		fragment.cursor = cursor;
		fragment.pendingCount = cursor.getCount();
		return cursor;
	}
}

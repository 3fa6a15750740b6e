/*
 * Loads a CallLogTabFragment's calls of its type on the loader thread, up to loadCount times 50
 * rows: loadCount 2 gives at most 100.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;

/** Calls of the page's type, newest first, 50 more per page. */
final class CallLogTabCursorLoader extends CursorLoader {
	final CallLogTabFragment fragment;

	CallLogTabCursorLoader(CallLogTabFragment fragment, Context context) {
		super(context);
		this.fragment = fragment;
	}

	@Override
	public final Cursor loadInBackground() {
		Cursor cursor = CallLogDatabase.getInstance(getContext()).getTabCallLogs(fragment.type, fragment.loadCount * 50);
		// Row count and cursor reach the fragment before delivery, so bindView's last-row check
		// and select-all see the new cursor.
		fragment.rowCount = cursor.getCount();
		fragment.cursor = cursor;
		return cursor;
	}
}

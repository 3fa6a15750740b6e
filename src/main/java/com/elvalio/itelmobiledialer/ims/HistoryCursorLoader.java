/*
 * Runs the group-tab history query off the main thread and hands the result back to the fragment.
 * The row limit is 50 times fragment.pageIndex, and the query is filtered by searchQuery.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;

/** Latest message of each group matching the search, 50 rows a page. */
final class HistoryCursorLoader extends CursorLoader {

	final ImsHistoryFragment2 fragment;

	HistoryCursorLoader(ImsHistoryFragment2 fragment, Context context) {
		super(context);
		this.fragment = fragment;
	}

	@Override
	public Cursor loadInBackground() {
		// The limit grows by whole pages: with pageIndex 2 the query returns at most 100 rows.
		Cursor cursor = CallLogDatabase.getInstance(getContext()).getGroupConversations(fragment.searchQuery,
				50 * fragment.pageIndex);
		// The fragment keeps its own reference and row count, which other code reads to decide
		// whether more pages exist.
		fragment.cursor = cursor;
		fragment.loadedCount = cursor.getCount();
		return cursor;
	}
}

package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;

/** All calls, newest first, 50 more per page; hands the fragment its cursor and row count first. */
final class CallLogCursorLoader extends CursorLoader {
	final CallLogFragment fragment;

	CallLogCursorLoader(CallLogFragment fragment, Context context) {
		super(context);
		this.fragment = fragment;
	}

	@Override
	public final Cursor loadInBackground() {
		Cursor cursor = CallLogDatabase.getInstance(getContext()).getCallLogs(fragment.loadCount * 50);
		fragment.rowCount = cursor.getCount();
		fragment.cursor = cursor;
		return cursor;
	}
}

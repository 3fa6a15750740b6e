/*
 * Turns the search box's text into the query of either history fragment and restarts that
 * fragment's loader 0. Its loader then reads the new value.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.text.Editable;
import android.text.TextWatcher;

/** Filters a history list by the search text (empty = all) and reloads it. */
final class SearchTextWatcher implements TextWatcher {

	/**
	 * This is either ImsHistoryFragment or ImsHistoryFragment2; the cast below expects it to also
	 * be the loader callbacks.
	 */
	final Fragment host;

	SearchTextWatcher(ImsHistoryFragment fragment) {
		host = fragment;
	}

	SearchTextWatcher(ImsHistoryFragment2 fragment) {
		host = fragment;
	}

	@Override
	public final void afterTextChanged(Editable text) {
		// Whitespace is trimmed, so "  bob " searches for "bob". Blank text becomes null, which
		// lists everything.
		String query = text.toString().trim();
		if (query.length() == 0) query = null;
		if (host instanceof ImsHistoryFragment) ((ImsHistoryFragment) host).query = query;
		else ((ImsHistoryFragment2) host).searchQuery = query;
		host.getLoaderManager().restartLoader(0, null, (LoaderManager.LoaderCallbacks<Cursor>) host);
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}

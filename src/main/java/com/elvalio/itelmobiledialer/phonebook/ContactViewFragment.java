/*
 * Lists starred contacts that have a phone number, sorted by display name, through a CursorLoader
 * with id 0. Rows come from a ContactsAdapter without presence. refresh restarts the loader so a
 * changed star shows up.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/** The favourites page: starred contacts with a phone number; a row opens the details. */
public class ContactViewFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private ContactsAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		// With a null ContactsFragment, rows show no presence, and clicks go to the activity as
		// DetailsCallback.
		adapter = new ContactsAdapter(this, null);
		list.setAdapter(adapter);
		// initLoader reuses an existing loader with id 0 when the view is recreated.
		getLoaderManager().initLoader(0, null, this);
		return list;
	}

	/** Reloads the starred contacts (after the star was toggled in the details pane). */
	public void refresh() {
		// Before onCreateView there is no adapter, so nothing is restarted.
		if (adapter != null)
			getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The projection holds exactly the four columns that bindView reads.
		return new CursorLoader(getActivity(), Contacts.CONTENT_URI,
				new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY, Contacts.PHOTO_ID },
				Contacts.STARRED + "=1 AND " + Contacts.HAS_PHONE_NUMBER + "=1", null,
				Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader releases its data.
		adapter.swapCursor(null);
	}
}

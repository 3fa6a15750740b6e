/*
 * Lists IM subscribers in a plain ListView filled by a cursor loader. Each row binds the name, the
 * presence note and a presence icon, and a tap opens a chat with that row's number. The loader
 * starts when the view is created, and each cursor it delivers is swapped into the adapter.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/** IM subscribers with their presence; a row opens the chat with that number. */
public class SubscribedNumbersFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
		SimpleCursorAdapter.ViewBinder {
	private SimpleCursorAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		// The adapter starts with no cursor; the three column names map in order onto the name,
		// status and state views.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.contacts_adapter, null,
				new String[] { "name", "presencenote", "presencestate" }, new int[] { R.id.name, R.id.status, R.id.state }, 0);
		adapter.setViewBinder(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// Uses loader id 0 with this fragment as callbacks: onCreateLoader builds the
		// ContactsLoader and onLoadFinished hands its cursor to the adapter.
		getLoaderManager().initLoader(0, null, this);
		return list;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int column) {
		// The state column shows an icon chosen by ContactsAdapter.presenceIcon, and an empty name
		// falls back to the number column; returning false lets the adapter bind every other view
		// as plain text.
		if (view.getId() == R.id.state)
			((ImageView) view).setImageResource(ContactsAdapter.presenceIcon(cursor.getInt(column)));
		else if (view.getId() == R.id.name && TextUtils.isEmpty(cursor.getString(column)))
			((TextView) view).setText(cursor.getString(cursor.getColumnIndex("number")));
		else
			return false;
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter item at a position is the cursor moved to that row, so the number read here
		// belongs to the tapped row.
		Cursor cursor = (Cursor) adapter.getItem(position);
		startActivity(new Intent(getActivity(), SendMessageActivity.class)
				.putExtra("number", cursor.getString(cursor.getColumnIndex("number"))));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new ContactsLoader(this, getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the adapter's hold on the old cursor when the loader resets.
		adapter.swapCursor(null);
	}
}

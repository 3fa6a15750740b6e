/*
 * Binds contact rows to contacts_adapter views: the name, the photo or a placeholder, and, when a
 * ContactsFragment is given, the presence icon and note from its contactsById map, read under its
 * lock. Each row is tagged with a Bundle of name, _id and lookup. A click passes that Bundle on,
 * to the fragment's contactSelectedListener or to the host activity as DetailsCallback. In the
 * two-pane layout the clicked row stays checked.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.data.PresenceEntry;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/**
 * Contact rows (_id, display_name, lookup, photo_id): name, photo and, from the fragment's presence
 * map, the IM presence. A row click opens the details of its contact.
 */
final class ContactsAdapter extends CursorAdapter implements View.OnClickListener {
	final Fragment host;
	final ContactsFragment fragment;

	ContactsAdapter(ContactsFragment fragment) {
		// The fragment serves both as host and as presence source.
		this(fragment, fragment);
	}

	/** fragment is null for lists without presence (favourites). */
	ContactsAdapter(Fragment host, ContactsFragment fragment) {
		// No automatic requery; the cursor arrives later through swapCursor.
		super(host.getActivity(), null, false);
		this.host = host;
		this.fragment = fragment;
	}

	static int presenceIcon(int state) {
		// Maps state 1 to online, 2 to busy, 3 to away and anything else to offline.
		return state == 1 ? android.R.drawable.presence_online : state == 2 ? android.R.drawable.presence_busy
				: state == 3 ? android.R.drawable.presence_away : android.R.drawable.presence_offline;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View row = LayoutInflater.from(context).inflate(R.layout.contacts_adapter, parent, false);
		// One listener serves every row; the row's tag says which contact was clicked.
		row.setOnClickListener(this);
		return row;
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
		Bundle bundle = new Bundle();
		bundle.putString("name", cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME)));
		bundle.putLong("_id", id);
		bundle.putString("lookup", cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY)));
		// The tag is rebuilt on every bind, since a recycled row shows a different contact.
		row.setTag(bundle);
		((TextView) row.findViewById(R.id.name)).setText(bundle.getString("name"));
		ImageView photo = (ImageView) row.findViewById(R.id.contact_image);
		// A photo_id of 0 shows the placeholder; otherwise the image comes from the contact's
		// photo directory URI.
		if (cursor.getLong(cursor.getColumnIndex(Contacts.PHOTO_ID)) == 0)
			photo.setImageResource(R.drawable.pic_phonebook_no_image);
		else
			photo.setImageURI(Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), Contacts.Photo.CONTENT_DIRECTORY));
		PresenceEntry presence = null;
		if (fragment != null)
			synchronized (fragment.contactsById) {
				presence = (PresenceEntry) fragment.contactsById.get(Long.valueOf(id));
			}
		ImageView state = (ImageView) row.findViewById(R.id.state);
		TextView note = (TextView) row.findViewById(R.id.status);
		// Rows without presence hide the icon and clear the note, so a recycled row does not keep
		// the previous contact's presence.
		state.setVisibility(presence == null ? View.GONE : View.VISIBLE);
		note.setText(presence == null ? null : presence.presenceNote);
		if (presence != null)
			state.setImageResource(presenceIcon(presence.presenceState));
	}

	@Override
	public void onClick(View row) {
		// Favourites path, where no ContactsFragment exists.
		if (fragment == null) {
			((DetailsCallback) host.getActivity()).showDetailsFragment((Bundle) row.getTag());
			return;
		}
		fragment.contactSelectedListener.showDetailsFragment((Bundle) row.getTag());
		// two-pane: keep the opened contact checked
		if (((FragmentActivity) fragment.getActivity()).getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null)
			fragment.listView.setItemChecked(fragment.listView.getPositionForView(row), true);
	}
}

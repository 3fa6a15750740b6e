package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.ao;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/** The favourites page: starred contacts with a phone number; a row opens the details. */
public class ContactViewFragment extends Fragment implements ao {
	private ContactsAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		adapter = new ContactsAdapter(this, null);
		list.setAdapter(adapter);
		r().a(0, this);
		return list;
	}

	/** Reloads the starred contacts (after the star was toggled in the details pane). */
	public void refresh() {
		if (adapter != null)
			r().b(0, this);
	}

	@Override
	public android.support.v4.content.f a_(int id) {
		return new android.support.v4.content.c(getActivity(), Contacts.CONTENT_URI,
				new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY, Contacts.PHOTO_ID },
				Contacts.STARRED + "=1 AND " + Contacts.HAS_PHONE_NUMBER + "=1",
				Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}

	@Override
	public void a(android.support.v4.content.f loader, Object data) {
		adapter.b((Cursor) data);
	}

	@Override
	public void a(android.support.v4.content.f loader) {
		adapter.b(null);
	}
}

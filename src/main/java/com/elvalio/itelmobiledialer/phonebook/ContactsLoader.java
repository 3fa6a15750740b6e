package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;

/** IM subscribers with presence (_id, number, name, presencestate, presencenote); reloads on change. */
final class ContactsLoader extends CursorLoader {

	ContactsLoader(Fragment owner, Context context) {
		super(context);
	}

	@Override
	public Cursor loadInBackground() {
		return CallLogDatabase.getInstance(getContext()).getSubscribers();
	}
}

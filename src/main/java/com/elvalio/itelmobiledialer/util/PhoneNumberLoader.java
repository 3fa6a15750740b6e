/*
 * Turns a picked contact Uri into a list of the display name followed by that contact's numbers,
 * through one shared instance.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;

/** Numbers of a picked contact: [display name, number1, number2, ...]; empty when the contact is not found. */
public final class PhoneNumberLoader {

	private static final PhoneNumberLoader INSTANCE = new PhoneNumberLoader();

	public static PhoneNumberLoader getInstance() {
		return INSTANCE;
	}

	public ArrayList<String> getPhoneNumbers(Context context, Uri contactUri) {
		ArrayList<String> result = new ArrayList<String>();
		Cursor c = context.getContentResolver().query(contactUri,
				new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null, null, null);
		// A null cursor gives the empty list, the same as no matching row.
		if (c == null) return result;
		try {
			// Only the first row is used: its name (column 1) goes first, and its _ID (column 0)
			// feeds ContactHelper.getPhoneNumbers, whose numbers follow.
			if (c.moveToFirst()) {
				result.add(c.getString(1));
				result.addAll(ContactHelper.getPhoneNumbers(context, c.getString(0)));
			}
		} finally {
			c.close();
		}
		return result;
	}
}

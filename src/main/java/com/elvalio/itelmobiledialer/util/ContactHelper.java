/*
 * Reads and writes the phone's Contacts provider with static queries. Calls that take a number
 * first resolve a contact id through the phone-lookup filter URI; calls that take an id then read
 * photo, email, numbers or starred state. Single-value reads go through first, which takes the
 * first row from column, so a missing row or a null cursor gives null.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.Profile;

import java.io.InputStream;
import java.util.ArrayList;

/** Lookups in the phone's Contacts provider. */
public final class ContactHelper {

	private ContactHelper() {
	}

	/** Values of one column, one per row (empty when the provider gives nothing). */
	private static ArrayList<String> column(Context context, Uri uri, String column, String selection, String... args) {
		ArrayList<String> values = new ArrayList<String>();
		Cursor c = context.getContentResolver().query(uri, new String[] { column }, selection, args, null);
		// A null cursor yields the empty list instead of an exception.
		if (c == null) return values;
		try {
			while (c.moveToNext()) values.add(c.getString(0));
		} finally {
			// Closing in finally releases the cursor even when reading a row throws.
			c.close();
		}
		return values;
	}

	private static String first(Context context, Uri uri, String column, String selection, String... args) {
		ArrayList<String> values = column(context, uri, column, selection, args);
		// Rows after the first are ignored; with no rows the result is null.
		return values.isEmpty() ? null : values.get(0);
	}

	private static Uri lookup(String number) {
		// Uri.encode escapes the number so that characters such as '#' stay inside one path
		// segment.
		return Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	}

	private static Uri contact(Long contactId) {
		return ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
	}

	private static Uri uri(String s) {
		// A contact without a photo gives a null Uri instead of calling Uri.parse with null.
		return s == null ? null : Uri.parse(s);
	}

	/** Id of a contact having this number, null when none. */
	public static Long getContactId(Context context, String number) {
		// A null or empty number returns null without querying the provider.
		if (number == null || number.length() == 0) return null;
		String id = first(context, lookup(number), PhoneLookup._ID, null);
		return id == null ? null : Long.valueOf(id);
	}

	public static String getContactName(Context context, String number) {
		if (number == null || number.length() == 0) return null;
		return first(context, lookup(number), PhoneLookup.DISPLAY_NAME, null);
	}

	public static Bitmap getContactPhoto(Context context, String number) {
		// Two queries: the lookup for the id, then the photo stream for that id.
		Long id = getContactId(context, number);
		return id == null ? null : getContactPhoto(context, id);
	}

	public static Bitmap getContactPhoto(Context context, Long contactId) {
		try {
			// The true flag asks for the high-resolution photo when one is stored.
			InputStream in = Contacts.openContactPhotoInputStream(context.getContentResolver(), contact(contactId), true);
			if (in == null) return null;
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure, including decode or close errors, becomes null, so callers check only
			// for null.
			return null;
		}
	}

	public static Uri getContactPhotoUri(Context context, String number) {
		Long id = getContactId(context, number);
		return id == null ? null : getPhotoUri(context, id);
	}

	public static Uri getPhotoUri(Context context, Long contactId) {
		return uri(first(context, contact(contactId), Contacts.PHOTO_URI, null));
	}

	/** The device owner's profile photo. */
	public static Uri getOwnerPhotoUri(Context context) {
		return uri(first(context, Profile.CONTENT_URI, Profile.PHOTO_URI, null));
	}

	public static String getEmailAddress(Context context, Long contactId) {
		// The id is bound as a selection argument; when the contact has several emails, only the
		// first row is returned.
		return first(context, Email.CONTENT_URI, Email.ADDRESS, Email.CONTACT_ID + "=?", "" + contactId);
	}

	public static ArrayList<String> getPhoneNumbers(Context context, String contactId) {
		return column(context, Phone.CONTENT_URI, Phone.NUMBER, Phone.CONTACT_ID + "=?", contactId);
	}

	public static boolean isFavourite(Context context, String contactId) {
		// STARRED is read as text, so only "1" counts as favourite; a missing contact gives false.
		return "1".equals(first(context, Contacts.CONTENT_URI, Contacts.STARRED, Contacts._ID + "=?", contactId));
	}

	public static void setFavourite(Context context, Long contactId, boolean favourite) {
		ContentValues v = new ContentValues();
		v.put(Contacts.STARRED, favourite ? 1 : 0);
		// Writes STARRED as 1 or 0 on the contact row with that id.
		context.getContentResolver().update(Contacts.CONTENT_URI, v, Contacts._ID + "=?", new String[] { "" + contactId });
	}
}

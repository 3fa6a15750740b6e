/*
 * Lets the user pick numbers and returns them to the caller. onCreate builds an in-memory cursor
 * from one of two sources. The first source is the explicit participant list. Otherwise it is
 * every IM subscriber except the members of the given group. The cursor is then handed to
 * ContactSelectionAdapter. onClick returns the adapter's selection together with the typed group
 * name. PictureLoader supplies row pictures and caches one bitmap per number.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks people among the IM subscribers. Extras: "showgroupname" (ask a group name), "addpeople"
 * 1 | 2 with "groupId" (members of that group are left out), "removepeople" with
 * "groupparticipants" (only those are listed). Result: "selectednumbers" and "groupname".
 */
public class IMSPeopleSelectionActivity extends Activity implements View.OnClickListener {

	/** Numbers whose picture changed: the next bind reloads it once. */
	static final Set<String> refreshNumbers = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * The order matters: rows are filled by index, and index 1 must hold the number for the member
	 * check and for the adapter.
	 */
	static final String[] COLUMNS = { "_id", "number", "name", "presencestate", "presencenote" };
	PictureLoader imageLoader;
	private ContactSelectionAdapter adapter;
	private EditText groupName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_people_selection_activity);
		imageLoader = new PictureLoader(this);
		Intent intent = getIntent();
		CallLogDatabase db = CallLogDatabase.getInstance(this);
		// Both branches fill this same cursor, so the adapter sees identical columns whichever
		// extras arrived.
		MatrixCursor rows = new MatrixCursor(COLUMNS);
		String[] participants = intent.getStringArrayExtra("groupparticipants");
		// The removal case lists only the given participants. The row id is the array index, and
		// the presence note is left null.
		if (participants != null) {
			for (int i = 0; i < participants.length; i++)
				rows.addRow(new Object[] { i, participants[i], ContactHelper.getContactName(this, participants[i]),
						db.getPresence(participants[i]), null });
		} else {
			String groupId = intent.getStringExtra("groupId");
			// A null groupId gives an empty list, so every subscriber is listed; with a groupId,
			// numbers already in the group are skipped.
			List<String> members = Arrays.asList(groupId == null ? new String[0] : db.getGroupMembers(groupId));
			Cursor subscribers = db.getSubscribers();
			while (subscribers.moveToNext()) {
				Object[] row = new Object[COLUMNS.length];
				// Each column is copied as a string by name, so presence values reach the adapter
				// as text here but as the database's value in the other branch.
				for (int i = 0; i < row.length; i++) row[i] = subscribers.getString(subscribers.getColumnIndex(COLUMNS[i]));
				if (!members.contains(row[1])) rows.addRow(row);
			}
			// The subscriber cursor is only read here, so it is closed once copied.
			subscribers.close();
		}
		adapter = new ContactSelectionAdapter(this);
		adapter.swapCursor(rows);
		((ListView) findViewById(R.id.people_list)).setAdapter(adapter);
		groupName = (EditText) findViewById(R.id.people_group_name);
		// The name field appears when a group is being created or when addpeople is 1. For
		// addpeople 2 it stays hidden and "groupname" comes back empty.
		groupName.setVisibility(intent.getBooleanExtra("showgroupname", false) || intent.getIntExtra("addpeople", 0) == 1
				? View.VISIBLE : View.GONE);
		findViewById(R.id.people_done).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// With nothing picked the activity stays open, and no result is set.
		if (adapter.getSelectedNumbers().isEmpty()) {
			Toast.makeText(this, R.string.no_contacts_selected, Toast.LENGTH_SHORT).show();
			return;
		}
		// The result carries the adapter's list and the name text, which is an empty string when
		// the field was hidden.
		setResult(RESULT_OK, new Intent().putStringArrayListExtra("selectednumbers", adapter.getSelectedNumbers())
				.putExtra("groupname", groupName.getText().toString()));
		finish();
	}

	/** Row pictures: the server profile picture, else the contact photo; kept per number. */
	static final class PictureLoader {

		final Context context;
		/**
		 * A null stored here still counts as cached, so a number with no picture is not looked up
		 * again until refresh is passed.
		 */
		final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

		PictureLoader(Context context) {
			this.context = context;
		}

		void displayImage(String number, ImageView view, boolean refresh) {
			// A stored picture is tried first (a missing one starts a background fetch and yields
			// null), then the contact photo.
			if (refresh || !cache.containsKey(number)) {
				Bitmap picture = ProfilePictureManager.loadBitmap(context, number, 96, 96);
				cache.put(number, picture != null ? picture : ContactHelper.getContactPhoto(context, number));
			}
			Bitmap picture = cache.get(number);
			// When neither source has a picture, the placeholder drawable is shown.
			if (picture != null) view.setImageBitmap(picture);
			else view.setImageResource(R.drawable.pic_phonebook_no_image);
		}
	}
}

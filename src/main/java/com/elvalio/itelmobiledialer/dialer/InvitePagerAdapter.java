/*
 * Gives the invite screen's pager its one fragment page. The page shows phone contacts sorted by
 * name in a multiple-choice list. Each click keeps the activity's selectedContactIds in step with
 * the checked rows, and EmailConfirmListener later passes that list on.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.util.ArrayList;

/** One page: the phone's contacts with check boxes, and SMS / e-mail buttons opening dialogs 101 / 102. */
final class InvitePagerAdapter extends FragmentPagerAdapter {

	InvitePagerAdapter(InviteFriendsActivity activity, FragmentManager manager) {
		super(manager);
	}

	@Override
	public final int getCount() {
		return 1;
	}

	@Override
	public final Fragment getItem(int position) {
		// A new fragment is built on each call; FragmentPagerAdapter calls this only when no
		// fragment is already attached for the position.
		return new ContactsPage();
	}

	public static final class ContactsPage extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
		Cursor cursor;

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Context context = getActivity();
			LinearLayout page = new LinearLayout(context);
			page.setOrientation(LinearLayout.VERTICAL);
			// The page owns this cursor and closes it in onDestroyView. It is queried again each
			// time the view is built.
			cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { "_id", "display_name" }, null, null, "display_name");
			ListView list = new ListView(context);
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			// SimpleCursorAdapter requires the _id column in the projection; only the name is
			// bound to the row's text.
			list.setAdapter(new SimpleCursorAdapter(context, android.R.layout.simple_list_item_multiple_choice, cursor,
					new String[] { "display_name" }, new int[] { android.R.id.text1 }, 0));
			list.setOnItemClickListener(this);
			// Width MATCH_PARENT (-1), height 0 with weight 1, so the list takes all the height
			// the button row leaves.
			page.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
			LinearLayout buttons = new LinearLayout(context);
			// Two buttons, for dialog ids 101 and 102. Each button's tag holds its dialog id,
			// which onClick reads back.
			for (int dialog = 101; dialog <= 102; dialog++) {
				Button button = new Button(context);
				button.setText(dialog == 101 ? R.string.invite_by_sms : R.string.invite_by_email);
				button.setTag(dialog);
				button.setOnClickListener(this);
				// Width 0 with weight 1 each, so the two buttons share the row equally.
				buttons.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
			}
			page.addView(buttons);
			return page;
		}

		@Override
		public final void onItemClick(AdapterView parent, View view, int position, long id) {
			InviteFriendsActivity activity = (InviteFriendsActivity) getActivity();
			// Created lazily, since nothing else on this page creates the list first.
			if (activity.selectedContactIds == null) activity.selectedContactIds = new ArrayList();
			// Removing and then re-adding keeps at most one entry per id: checking adds it and
			// unchecking leaves it out. Long.valueOf makes remove match by value, not by index.
			activity.selectedContactIds.remove(Long.valueOf(id));
			if (((ListView) parent).isItemChecked(position)) activity.selectedContactIds.add(id);
		}

		@Override
		public final void onClick(View button) {
			InviteFriendsActivity activity = (InviteFriendsActivity) getActivity();
			// Also created here, in case a button is pressed before any row is clicked.
			if (activity.selectedContactIds == null) activity.selectedContactIds = new ArrayList();
			// 102 checks the addresses when it is built, so it is built anew each time
			activity.removeDialog((Integer) button.getTag());
			activity.showDialog((Integer) button.getTag());
		}

		@Override
		public final void onDestroyView() {
			// Closed with the view, since a new cursor is queried whenever the view is recreated.
			if (cursor != null) cursor.close();
			super.onDestroyView();
		}
	}
}

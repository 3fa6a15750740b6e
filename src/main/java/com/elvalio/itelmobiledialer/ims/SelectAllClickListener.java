/*
 * Handles the select-all box for both history tabs. Exactly one of the two fragment fields is set,
 * and it supplies the cursor, the selection lists and the adapter. Each click rebuilds the
 * selection from the loaded rows, then redraws the list.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;

/** Select-all box of the message tab: fills the selection from every loaded row, or clears it. */
class SelectAllClickListener implements View.OnClickListener {

	ImsHistoryFragment fragment;
	ImsHistoryFragment2 groupFragment;

	SelectAllClickListener(ImsHistoryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		Cursor cursor = fragment != null ? fragment.cursor : groupFragment.cursor;
		ArrayList ids = fragment != null ? fragment.selectedIds : groupFragment.selectedIds;
		ArrayList numbers = fragment != null ? fragment.selectedNumbers : null;
		// The selection is cleared first, so unchecking leaves nothing selected.
		ids.clear();
		if (numbers != null) numbers.clear();
		if (((CheckBox) view).isChecked()) {
			// The shared cursor's position is restored afterwards, because the adapter reads the
			// same cursor.
			int position = cursor.getPosition();
			for (cursor.moveToPosition(-1); cursor.moveToNext();) {
				String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
				// Group rows add their group id. Other rows add their number only on the message
				// tab; the group tab has no number list and skips them.
				if (groupId != null) ids.add(groupId);
				else if (numbers != null) numbers.add(cursor.getString(cursor.getColumnIndex("number")));
			}
			cursor.moveToPosition(position);
		}
		(fragment != null ? fragment.adapter : groupFragment.adapter).notifyDataSetChanged();
	}
}

/*
 * Click handler for CallLogFragment's select-all box; its static selectAll is shared with
 * CallLogTabSelectAllListener.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.database.Cursor;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;

/** Select-all box: checked selects every loaded row, unchecked clears the selection. */
final class CallLogSelectAllListener implements View.OnClickListener {
	final CallLogFragment fragment;

	CallLogSelectAllListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		selectAll((CheckBox) view, fragment.selectedIds, fragment.cursor, fragment.adapter);
	}

	/**
	 * Runs after the click has toggled the box. Checked rebuilds the list from every row the
	 * cursor holds; unchecked, or no cursor, leaves it empty. notifyDataSetChanged then rebinds
	 * rows so their boxes follow the list.
	 */
	static void selectAll(CheckBox box, ArrayList selectedIds, Cursor cursor, BaseAdapter adapter) {
		selectedIds.clear();
		if (box.isChecked() && cursor != null)
			for (cursor.moveToPosition(-1); cursor.moveToNext();)
				selectedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
		adapter.notifyDataSetChanged();
	}
}

package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

/**
 * Keeps a row's group id (or, for a one-to-one row, its number) in the selection while the row is
 * checked. Ids are read from the row's holder at event time, because bind sets the box before it
 * replaces the listener of the entry the recycled row showed before.
 */
class HistoryCheckListener implements CompoundButton.OnCheckedChangeListener {

	final ArrayList numbers, ids;
	final CheckBox selectAll;

	HistoryCheckListener(ImsHistoryAdapter adapter, String groupId) {
		this(adapter.fragment.selectedNumbers, adapter.fragment.selectedIds, adapter.fragment.selectAllBox);
	}

	HistoryCheckListener(ArrayList numbers, ArrayList ids, CheckBox selectAll) {
		this.numbers = numbers;
		this.ids = ids;
		this.selectAll = selectAll;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		View row = button;
		while (row.getTag() == null) row = (View) row.getParent();
		Object tag = row.getTag();
		String groupId = tag instanceof HistoryViewHolder ? ((HistoryViewHolder) tag).groupId : ((HistoryViewHolder2) tag).groupId;
		String key = groupId != null ? groupId : tag instanceof HistoryViewHolder ? ((HistoryViewHolder) tag).number : null;
		if (key == null) return;
		ArrayList list = groupId != null ? ids : numbers;
		list.remove(key);
		if (checked) list.add(key);
		else selectAll.setChecked(false);
	}
}

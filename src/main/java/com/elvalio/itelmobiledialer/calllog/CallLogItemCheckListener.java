/*
 * Mirrors a row's check box into the owning fragment's selectedIds, for either page kind, by
 * sharing that fragment's list and select-all box.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

/** Keeps the row's id in the fragment's selection; a row taken out clears select-all. */
final class CallLogItemCheckListener implements CompoundButton.OnCheckedChangeListener {
	final ArrayList selectedIds;
	final CheckBox selectAllBox;

	CallLogItemCheckListener(CallLogAdapter adapter) {
		selectedIds = adapter.fragment.selectedIds;
		selectAllBox = adapter.fragment.selectAllBox;
	}

	CallLogItemCheckListener(CallLogTabAdapter adapter) {
		selectedIds = adapter.fragment.selectedIds;
		selectAllBox = adapter.fragment.selectAllBox;
	}

	@Override
	public final void onCheckedChanged(CompoundButton box, boolean checked) {
		View row = box;
		// Climbs from the box to the row whose tag is the holder, so the id is the row's current
		// one at change time.
		while (!(row.getTag() instanceof CallLogViewHolder))
			row = (View) row.getParent();
		// Boxed as Long, so remove below matches by value, not by index.
		Long id = ((CallLogViewHolder) row.getTag()).id;
		// Checking never adds a duplicate. Unchecking a selected row also unchecks select-all, and
		// setChecked does that without firing its click listener.
		if (checked) {
			if (!selectedIds.contains(id)) selectedIds.add(id);
		} else if (selectedIds.remove(id)) selectAllBox.setChecked(false);
	}
}

package com.elvalio.itelmobiledialer.ims;

/** HistoryCheckListener for the group tab, whose rows are all groups. */
final class HistoryItemCheckListener extends HistoryCheckListener {

	HistoryItemCheckListener(HistoryCursorAdapter adapter) {
		super(null, adapter.fragment.selectedIds, adapter.fragment.selectAllCheckBox);
	}
}

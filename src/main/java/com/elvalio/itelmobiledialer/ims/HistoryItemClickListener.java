package com.elvalio.itelmobiledialer.ims;

/** HistoryClickListener for the rows of the group tab. */
final class HistoryItemClickListener extends HistoryClickListener {

	HistoryItemClickListener(HistoryCursorAdapter adapter, long logId, String groupId, String number) {
		super(adapter.fragment.getActivity(), logId, groupId, number);
	}
}

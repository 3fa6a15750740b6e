package com.elvalio.itelmobiledialer.ims;

/** SelectAllClickListener of the group tab. */
final class SelectAllCheckListener extends SelectAllClickListener {

	SelectAllCheckListener(ImsHistoryFragment2 fragment) {
		super(null);
		groupFragment = fragment;
	}
}

/*
 * Handles a click on a call-log row for either page kind; exactly one of the two fragment fields
 * is set, chosen by the constructor overload.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

/** In edit mode a row click toggles its check box; otherwise the number goes to the dial pad. */
final class CallLogItemClickListener implements View.OnClickListener {
	final CallLogFragment fragment;
	final CallLogTabFragment tabFragment;
	final String number;
	final CallLogViewHolder holder;

	CallLogItemClickListener(CallLogAdapter adapter, String number, CallLogViewHolder holder) {
		this(adapter.fragment, null, number, holder);
	}

	CallLogItemClickListener(CallLogTabAdapter adapter, String number, CallLogViewHolder holder) {
		this(null, adapter.fragment, number, holder);
	}

	private CallLogItemClickListener(CallLogFragment fragment, CallLogTabFragment tabFragment, String number,
			CallLogViewHolder holder) {
		this.fragment = fragment;
		this.tabFragment = tabFragment;
		this.number = number;
		this.holder = holder;
	}

	@Override
	public final void onClick(View view) {
		// In edit mode the box toggles, and its check listener updates the selection; otherwise
		// the number goes to the owning fragment class's static pickNumber.
		if (fragment != null ? fragment.editMode : tabFragment.editMode) holder.checkBox.toggle();
		else if (fragment != null) CallLogFragment.pickNumber(fragment, number);
		else CallLogTabFragment.pickNumber(tabFragment, number);
	}
}

package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** A click anywhere on the row toggles its checkbox. */
final class ContactClickListener implements View.OnClickListener {

	final ContactSelectionAdapter adapter;
	final ContactViewHolder holder;

	ContactClickListener(ContactSelectionAdapter adapter, ContactViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
		// Made during bind before the checkbox state is set: drop the listener of the contact this
		// row showed before, so that setChecked cannot change that contact's selection.
		holder.checkBox.setOnCheckedChangeListener(null);
	}

	@Override
	public final void onClick(View view) {
		holder.checkBox.toggle();
	}
}

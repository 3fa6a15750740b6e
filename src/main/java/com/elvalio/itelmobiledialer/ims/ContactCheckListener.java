/*
 * Keeps the adapter's selectedNumbers in step with one contact row's checkbox.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.CompoundButton;

final class ContactCheckListener implements CompoundButton.OnCheckedChangeListener {

	final ContactSelectionAdapter adapter;
	final String number;

	ContactCheckListener(ContactSelectionAdapter adapter, String number) {
		this.adapter = adapter;
		this.number = number;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		// Removing first means a repeated check adds no second copy, and unchecking a number that
		// is not in the list does nothing.
		adapter.selectedNumbers.remove(number);
		if (checked) adapter.selectedNumbers.add(number);
	}
}

/*
 * Positive button of the status dialog. It copies the typed note into the fragment's status view,
 * calls postStatus, then hides the soft keyboard.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** Saves and posts the status note typed in the dialog. */
final class StatusSaveListener implements DialogInterface.OnClickListener {

	final StatusChangeFragment fragment;
	final EditText input;

	StatusSaveListener(StatusChangeFragment fragment, EditText input) {
		this.fragment = fragment;
		this.input = input;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The view is updated before postStatus runs.
		fragment.statusTextView.setText(input.getText().toString());
		fragment.postStatus();
		((InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}
}

/*
 * Negative button of the status dialog. It cancels the dialog, so the typed text is not saved.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;

final class StatusCancelListener implements DialogInterface.OnClickListener {

	final StatusChangeFragment fragment;

	StatusCancelListener(StatusChangeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}

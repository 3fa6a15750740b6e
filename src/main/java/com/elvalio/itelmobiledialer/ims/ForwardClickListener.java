package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Keeps the long-pressed message as the text to compose; dismissing the popup then opens the contact picker. */
final class ForwardClickListener implements View.OnClickListener {

	final MessageOptionsPopup popup;

	ForwardClickListener(MessageOptionsPopup popup) {
		this.popup = popup;
	}

	@Override
	public final void onClick(View view) {
		SendMessageActivity.composeText = SendMessageActivity.pendingText;
		SendMessageActivity.pendingContactPick = true;
		popup.dismiss();
	}
}

/*
 * The copy action of MessageOptionsPopup: it reads the static pendingText, puts it on the system
 * clipboard under the label "message", and then closes the popup.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

/** Copies the long-pressed message (SendMessageActivity.pendingText) to the clipboard. */
final class CopyClickListener implements View.OnClickListener {

	final MessageOptionsPopup popup;

	CopyClickListener(MessageOptionsPopup popup) {
		this.popup = popup;
	}

	@Override
	public final void onClick(View view) {
		ClipboardManager clipboard = (ClipboardManager) popup.context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("message", SendMessageActivity.pendingText));
		popup.dismiss();
	}
}

/*
 * Deletes the message the popup was opened for, then shows a toast and closes the popup. The
 * message's identity is read from SendMessageActivity's static fields.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

final class DeleteOptionListener implements View.OnClickListener {
	
	final MessageOptionsPopup popup;
	
	DeleteOptionListener(MessageOptionsPopup popup) {
		this.popup = popup;
	}
	
	@Override
	public final void onClick(View view) {
		// Group chats delete by group id; one-to-one chats pass pendingText instead.
		if(SendMessageActivity.isGroupChat) {
			popup.messageService.deleteGroupMessage(SendMessageActivity.groupId, SendMessageActivity.messageId.longValue());
		}
		else{
			popup.messageService.deleteMessage(SendMessageActivity.pendingText, SendMessageActivity.messageId.longValue());
		}
		Toast.makeText(popup.context, R.string.deleted, Toast.LENGTH_SHORT).show();
		popup.dismiss();
	}

}

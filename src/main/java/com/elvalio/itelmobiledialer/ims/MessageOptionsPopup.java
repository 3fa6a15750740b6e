/*
 * Builds the copy, delete and forward popup for a message. It inflates the layout, sizes the
 * window to its content and gives each button a listener. Each listener receives this popup so it
 * can reach the context, the database and dismiss.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

public final class MessageOptionsPopup extends PopupWindow {
	
	public Context context;
	public View contentView;
	public Button copyButton;
	public Button deleteButton;
	public Button forwardButton;
	/**
	 * The shared CallLogDatabase instance, which DeleteOptionListener deletes through.
	 */
	CallLogDatabase messageService;

	public MessageOptionsPopup (Context context) {
		super(context);

		this.context = context;

		LayoutInflater layoutInflater = LayoutInflater.from(context);

		contentView = layoutInflater.inflate(R.layout.ims_popup_options_layout, null);

		setContentView(contentView);

		messageService = CallLogDatabase.getInstance(this.context);

		copyButton = (Button) contentView.findViewById(R.id.im_popup_me_copy_textview);
		deleteButton = (Button) contentView.findViewById(R.id.im_popup_me_delete_textview);
		forwardButton = (Button) contentView.findViewById(R.id.im_popup_me_forward_textview);

		setHeight(LayoutParams.WRAP_CONTENT);

		setWidth(LayoutParams.WRAP_CONTENT);

		setOutsideTouchable(true);

		setFocusable(true);

		// An empty drawable still gives the window a non-null background, which older platform
		// versions need before an outside touch or the back key will dismiss it.
		BitmapDrawable dw = new BitmapDrawable();

		setBackgroundDrawable(dw);

		copyButton.setOnClickListener(new  CopyClickListener(this));
		deleteButton.setOnClickListener(new DeleteOptionListener(this));
		forwardButton.setOnClickListener(new ForwardClickListener(this));
	}

}

/*
 * Sends a tap on one share icon to the fragment's option listener as the icon's position: 0
 * camera, 1 video, 2 gallery, 3 file.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ShareIconClickListener implements View.OnClickListener {

	final ShareIconAdapter adapter;
	final int position;

	ShareIconClickListener(ShareIconAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public final void onClick(View view) {
		adapter.fragment.optionListener.onAttachmentTypeSelected(position);
	}
}

/*
 * Hands a tap on the upload control to StatusChangeFragment, which opens its image source chooser.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class UploadImageClickListener implements View.OnClickListener {

	final StatusChangeFragment fragment;

	UploadImageClickListener(StatusChangeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		StatusChangeFragment.showImageSourceChooser(fragment);
	}
}

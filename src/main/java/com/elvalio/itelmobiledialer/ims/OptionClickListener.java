package com.elvalio.itelmobiledialer.ims;

/** Host of MultimediaShareFragment: 0 camera, 1 video, 2 gallery, 3 file. */
interface OptionClickListener {
	void onAttachmentTypeSelected(int position);
}

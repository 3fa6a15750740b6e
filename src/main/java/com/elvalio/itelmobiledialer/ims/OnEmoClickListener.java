package com.elvalio.itelmobiledialer.ims;

/** Host of EmoPadFragment: position in EmoticonStore.emoticons of the picked emoticon. */
interface OnEmoClickListener {
	void onEmoticonSelected(int position);
}

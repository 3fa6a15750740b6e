/*
 * Forwards each change of the speaker toggle to CallFrameGUIActivity.setSpeaker, passing the
 * checked state unchanged as its argument.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

final class SpeakerButtonListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	SpeakerButtonListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		CallFrameGUIActivity.setSpeaker(activity, checked);
	}
}

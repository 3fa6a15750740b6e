/*
 * Forwards each change of the mute toggle to CallFrameGUIActivity.setMute, passing the call screen
 * and the new checked state.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

final class MuteButtonListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	MuteButtonListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		CallFrameGUIActivity.setMute(activity, checked);
	}
}

/*
 * Forwards each change of the sound toggle to CallFrameGUIActivity.setSoundOff, passing the
 * checked state unchanged as its argument.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

final class SoundButtonListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	SoundButtonListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		CallFrameGUIActivity.setSoundOff(activity, checked);
	}
}

/*
 * Sends a seek bar's level to the engine on every progress change, whether from the user or from
 * code, and moves the label highlight to the same level.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.SeekBar;

/** Gain bar: labels start at level 1 (progress 0); the level goes to the engine as "in_gain_<level>". */
class InControlListener implements SeekBar.OnSeekBarChangeListener {
	final CallFrameGUIActivity activity;
	final String command;

	InControlListener(CallFrameGUIActivity activity) {
		// Input gain is the default command. The two-argument form lets another bar reuse this
		// logic with its own prefix, for example progress 2 sends prefix plus "3".
		this(activity, "in_gain_");
	}

	InControlListener(CallFrameGUIActivity activity, String command) {
		this.activity = activity;
		this.command = command;
	}

	@Override
	public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		CallFrameGUIActivity.clearControlLabel(activity, bar);
		CallFrameGUIActivity.highlightControlLabel(activity, bar, progress + 1);
		activity.sendDialerBroadcast("from_call", command + (progress + 1));
	}

	@Override
	public final void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar bar) {
	}
}

/*
 * Turns a press on the record button into push-to-talk recording. Pressing down starts
 * AudioRecorderFragment recording, and lifting or cancelling stops it. The fragment's recorder
 * field tells whether a recording is running.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.MotionEvent;
import android.view.View;

/** Push to talk: records while the button is held. */
final class RecordTouchListener implements View.OnTouchListener {

	final AudioRecorderFragment fragment;

	RecordTouchListener(AudioRecorderFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		// The recorder null check stops a second start, and the stop only runs while a recording
		// exists.
		if (action == MotionEvent.ACTION_DOWN && fragment.recorder == null)
			AudioRecorderFragment.startRecording(fragment);
		else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && fragment.recorder != null)
			AudioRecorderFragment.stopRecording(fragment);
		// Consuming every event keeps the up and cancel events coming to this listener.
		return true;
	}
}

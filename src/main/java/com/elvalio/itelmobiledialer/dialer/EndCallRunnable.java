package com.elvalio.itelmobiledialer.dialer;

/** Closes the call screen; the byte only tells this constructor apart. */
final class EndCallRunnable implements Runnable {
	final CallFrameGUIActivity activity;

	EndCallRunnable(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.finish();
	}
}

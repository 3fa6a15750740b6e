package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/** Resume bookkeeping of the hosted screens: marks the app as in front. */
public final class ActivityResumeHandler {

	private static final ActivityResumeHandler INSTANCE = new ActivityResumeHandler();

	public static ActivityResumeHandler getInstance(Context context) {
		return INSTANCE;
	}

	public void handleResume() {
		AppForegroundState.markForeground();
	}
}

package com.elvalio.itelmobiledialer.util;

/** Whether one of the app's screens is in front (set on resume, cleared on leaving). */
public final class AppForegroundState {
	public static volatile boolean foreground;

	public static void markForeground() {
		foreground = true;
	}

	public static void markBackground() {
		foreground = false;
	}
}

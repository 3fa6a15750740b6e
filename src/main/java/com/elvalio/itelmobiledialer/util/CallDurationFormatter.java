/*
 * Static helpers for call screens: turning a second count into clock text, joining strings, and
 * measuring the status bar height in pixels.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;

import java.util.Locale;

public final class CallDurationFormatter {

	/** "mm:ss", or "h:mm:ss" from one hour on */
	public static String formatDuration(long seconds) {
		// From 3600 seconds on the hours lead: 3725 gives 3725/3600 = 1, 3725/60%60 = 2 and 5, so
		// "1:02:05".
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		// Below an hour the minutes are not wrapped, so 125 gives "02:05".
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	public static String formatCallThroughDuration(long seconds) {
		return formatDuration(seconds);
	}

	public static String join(String separator, String[] items) {
		return TextUtils.join(separator, items);
	}

	public static int getStatusBarHeight(Activity activity) {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// The system's status_bar_height dimension is used when the resources define it; otherwise
		// the top edge of the window's visible display frame is taken as the height.
		if (id > 0) return activity.getResources().getDimensionPixelSize(id);
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}
}

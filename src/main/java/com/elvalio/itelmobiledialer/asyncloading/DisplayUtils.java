/*
 * Converts density-independent pixels to pixels, rounded: 10 dp at density 1.5 gives 15.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;

public final class DisplayUtils {
	public static int dpToPx(float dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}

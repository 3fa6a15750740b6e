/*
 * Reports whether the device runs API level 8 (Froyo) or later.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.os.Build;

public final class VersionUtils {
	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
}

package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;

/** Settings of an ImageLoader's cache. */
public class CacheParams {
	public final String uniqueName;
	/** memory cache size in KB */
	public int memoryCacheSize = 5 * 1024;

	public CacheParams(Context context, String uniqueName) {
		this.uniqueName = uniqueName;
	}
}

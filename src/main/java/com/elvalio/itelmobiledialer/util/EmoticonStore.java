/*
 * Fixed emoticon table shared by the emoticon pad and MessageTextFormatter.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Every supported emoticon, in emoticon-pad order (placeholder art: framework drawables). */
public final class EmoticonStore {
	/**
	 * Wrapped as unmodifiable, so add or set throws; changes go in this list, whose order is the
	 * pad order.
	 */
	public static final List<Emoticon> emoticons = Collections.unmodifiableList(Arrays.asList(
			new Emoticon(":)", android.R.drawable.presence_online),
			new Emoticon(":(", android.R.drawable.presence_busy),
			new Emoticon(";)", android.R.drawable.presence_away),
			new Emoticon(":D", android.R.drawable.star_on),
			new Emoticon(":P", android.R.drawable.presence_invisible),
			new Emoticon(":O", android.R.drawable.presence_offline)));
}

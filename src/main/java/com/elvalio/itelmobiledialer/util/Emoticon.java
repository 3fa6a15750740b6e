package com.elvalio.itelmobiledialer.util;

/** A text emoticon and the drawable shown for it. */
public final class Emoticon {
	public final String symbol;
	public final int drawable;

	public Emoticon(String symbol, int drawable) {
		this.symbol = symbol;
		this.drawable = drawable;
	}
}

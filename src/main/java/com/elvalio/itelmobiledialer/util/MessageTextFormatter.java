package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.List;

/** Shows emoticon symbols as images; the text itself stays unchanged. */
public final class MessageTextFormatter {

	/** the emoticon pad's data, the same list as EmoticonStore.emoticons */
	public static final List<Emoticon> smilies = EmoticonStore.emoticons;

	public static CharSequence format(Context context, String text) {
		if (text == null) return "";
		SpannableString s = new SpannableString(text);
		for (Emoticon e : smilies) {
			for (int i = text.indexOf(e.symbol); i >= 0; i = text.indexOf(e.symbol, i + e.symbol.length()))
				s.setSpan(new ImageSpan(context, e.drawable), i, i + e.symbol.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return s;
	}
}

package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/** Single-line text that scrolls (marquee) when it does not fit. */
public class DynamicTextView extends TextView
{
	public DynamicTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
		setSelected(true);
	}
}

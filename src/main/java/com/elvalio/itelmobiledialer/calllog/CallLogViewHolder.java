package com.elvalio.itelmobiledialer.calllog;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Views of one call-log row; the row view carries it as its tag. */
final class CallLogViewHolder {
	CheckBox checkBox;
	LinearLayout logItem, headerSpec;
	boolean showHeader;
	TextView headerText, nameText, numberText, timeText, durationText;
	ImageView typeIcon, contactImage;
	long id;
}

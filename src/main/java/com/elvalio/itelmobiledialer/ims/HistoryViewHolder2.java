package com.elvalio.itelmobiledialer.ims;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Views of an ims_history_items row in HistoryCursorAdapter, and the group it shows. */
final class HistoryViewHolder2 {
	TextView header, nameView, numberView, timeView, durationView, notification;
	CheckBox itemSelect;
	ImageView typeIcon, contactImage;
	LinearLayout contentLayout, headerLayout;
	String groupId;
}

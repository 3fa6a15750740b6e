package com.elvalio.itelmobiledialer.ims;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Views of an ims_history_items row in ImsHistoryAdapter, and the number and group it shows. */
final class HistoryViewHolder {
	TextView headerView, nameView, numberView, timeView, durationView, notificationView;
	CheckBox selectBox;
	ImageView typeIcon, contactImage;
	LinearLayout contentLayout, headerLayout;
	String number, groupId;
}

/*
 * Binds rows from a CallLogTabFragment's cursor. Each row gets a day header when its date differs
 * from the row above, plus time, type icon, duration and listeners. Name and photo lookups are
 * posted to the fragment's handler. Binding also stores the list's scroll spot in the fragment
 * and, at the last loaded row, restarts loader 0 for the next page.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.CallDurationFormatter;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/** Rows of CallLogTabFragment, as CallLogAdapter; names and photos cached per number by the Contact tasks. */
final class CallLogTabAdapter extends CursorAdapter {

	final CallLogTabFragment fragment;
	HashMap nameCache = new HashMap();
	HashMap photoCache = new HashMap();

	CallLogTabAdapter(CallLogTabFragment fragment) {
		super(fragment.getActivity(), null, false);
		this.fragment = fragment;
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Day granularity in the default time zone, so two timestamps match only on the same calendar
	 * day.
	 */
	private static String day(long date) {
		return new SimpleDateFormat("dd, MMM yyyy").format(new Date(date));
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = fragment.getLayoutInflater(CallLogTabFragment.savedState).inflate(R.layout.calllog_items, null);
		CallLogViewHolder h = new CallLogViewHolder();
		h.checkBox = (CheckBox) v.findViewById(R.id.item_select);
		h.logItem = (LinearLayout) v.findViewById(R.id.log_item);
		h.headerText = (TextView) v.findViewById(R.id.header);
		h.nameText = (TextView) v.findViewById(R.id.pcl_name);
		h.typeIcon = (ImageView) v.findViewById(R.id.pcl_type);
		h.numberText = (TextView) v.findViewById(R.id.pcl_number);
		h.timeText = (TextView) v.findViewById(R.id.pcl_time);
		h.contactImage = (ImageView) v.findViewById(R.id.contact_image);
		h.headerSpec = (LinearLayout) v.findViewById(R.id.header_spec);
		h.durationText = (TextView) v.findViewById(R.id.pcl_duration);
		v.setTag(h);
		return v;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		CallLogViewHolder h = (CallLogViewHolder) view.getTag();
		int position = cursor.getPosition();
		int dateColumn = cursor.getColumnIndex("date");
		long date = cursor.getLong(dateColumn);
		// a date header on the first row of each day
		h.showHeader = !cursor.moveToPosition(position - 1) || !day(cursor.getLong(dateColumn)).equals(day(date));
		// Back on this row, since every read below uses it.
		cursor.moveToPosition(position);

		// Refreshed on each bind, so the fragment holds the latest first visible row and its pixel
		// offset.
		fragment.savedPosition = fragment.listView.getFirstVisiblePosition();
		View first = fragment.listView.getChildAt(0);
		fragment.savedTop = first == null ? 0 : first.getTop();

		h.checkBox.setVisibility(fragment.editMode ? View.VISIBLE : View.GONE);
		if (!fragment.editMode) h.checkBox.setChecked(false);

		if (h.showHeader) {
			h.headerSpec.setVisibility(View.VISIBLE);
			String header = day(date);
			// Yesterday is the day of now minus 24 hours: at 01:00 on the 5th that is the 4th.
			if (header.equals(day(System.currentTimeMillis()))) header = fragment.getString(R.string.today);
			else if (header.equals(day(System.currentTimeMillis() - 24 * 60 * 60 * 1000))) header = fragment.getString(R.string.yesterday);
			h.headerText.setText(header);
		} else h.headerSpec.setVisibility(View.GONE);

		String number = cursor.getString(cursor.getColumnIndex("number"));
		// Duration is stored as text and parsed; a non-numeric value throws.
		long duration = Long.parseLong(cursor.getString(cursor.getColumnIndex("duration")));
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		h.id = cursor.getLong(cursor.getColumnIndex("_id"));
		h.checkBox.setChecked(fragment.selectedIds.contains(h.id));
		h.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));
		// Type 3 gets its own icon and duration format; 1 is incoming, 0 outgoing, any other type
		// missed.
		if (type == 3) h.typeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);
		else h.typeIcon.setBackgroundResource(type == 1 ? android.R.drawable.sym_call_incoming
				: type == 0 ? android.R.drawable.sym_call_outgoing : android.R.drawable.sym_call_missed);
		// Posted rather than run here, so the lookups happen after this bind returns.
		fragment.handler.post(new ContactNameTask(this, number, h));
		fragment.handler.post(new ContactImageTask(this, number, h));
		h.durationText.setText((type == 3 ? CallDurationFormatter.formatCallThroughDuration(duration)
				: CallDurationFormatter.formatDuration(duration)).toString());
		// New listeners on each bind tie the recycled row to its current number and holder.
		h.logItem.setOnClickListener(new CallLogItemClickListener(this, number, h));
		h.logItem.setOnLongClickListener(new CallLogItemLongClickListener(this));
		h.checkBox.setOnCheckedChangeListener(new CallLogItemCheckListener(this));

		// the last loaded row asks for the next page, unless the previous load brought no new rows
		if (position == fragment.rowCount - 1 && !fragment.dataUnchanged) fragment.getLoaderManager().restartLoader(0, null, fragment);
	}
}

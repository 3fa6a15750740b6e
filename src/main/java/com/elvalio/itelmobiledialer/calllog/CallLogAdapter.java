/*
 * Binds call-log cursor rows to list views. newView inflates a row and keeps its child views in a
 * CallLogViewHolder tag, and bindView fills that holder from the date, number, duration, type and
 * _id columns. A day header appears when isFirstOfDay finds that the row's day differs from the
 * previous row's. Name and photo are filled later by tasks posted to the fragment's handler, which
 * share nameCache and photoCache keyed by number. Binding the last loaded row restarts the
 * fragment's loader for more rows unless the previous load added none.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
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

final class CallLogAdapter extends CursorAdapter {

	final CallLogFragment fragment;
	/**
	 * Number-to-name map filled by AdapterNameTask; containsKey stays true for a stored null, so a
	 * failed lookup is remembered.
	 */
	HashMap nameCache = new HashMap();
	/**
	 * Number-to-bitmap map filled the same way by AdapterImageTask; both caches last as long as
	 * this adapter.
	 */
	HashMap photoCache = new HashMap();

	public CallLogAdapter(final CallLogFragment context) {
		// Starts with no cursor and no auto-requery; rows appear once
		// CallLogFragment.onLoadFinished swaps a cursor in.
		super(context.getActivity(), null, false);
		fragment = context;
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Compares the row's day, formatted as day, month name and year, with the previous row's: for
	 * two calls on one day followed by one on the day before, positions 0 and 2 get headers and
	 * position 1 does not.
	 */
	private static boolean isFirstOfDay(Cursor cursor) {
		int currentPosition = cursor.getPosition();
		DateFormat logTime = new SimpleDateFormat("dd, MMM yyyy");
		String currentDate = logTime.format(cursor.getLong(cursor.getColumnIndex("date")));
		String lastDate = "";
		boolean hasFirst = false;

		// At position 0 the move to -1 fails, lastDate stays empty, and so the first row always
		// starts a header.
		if (cursor.moveToPosition(currentPosition - 1))
			lastDate = logTime.format(cursor.getLong(cursor.getColumnIndex("date")));

		// The cursor must be put back because bindView goes on to read this same row's columns
		// after the call.
		cursor.moveToPosition(currentPosition);
		if (lastDate.equalsIgnoreCase("") || currentDate.equalsIgnoreCase(lastDate) == false) hasFirst = true;

		return hasFirst;
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {

		CallLogViewHolder viewHolder = new CallLogViewHolder();
		// Uses the bundle CallLogFragment keeps statically, which is null when the fragment starts
		// without saved state.
		LayoutInflater inflator = fragment.getLayoutInflater(CallLogFragment.savedState);
		View v = inflator.inflate(R.layout.calllog_items, null);
		viewHolder = new CallLogViewHolder();

		viewHolder.checkBox = (CheckBox) v.findViewById(R.id.item_select);
		viewHolder.logItem = (LinearLayout) v.findViewById(R.id.log_item);
		// Only a first value: bindView recomputes it, because a recycled view can be bound to a
		// different row.
		viewHolder.showHeader = isFirstOfDay(cursor);
		viewHolder.headerText = (TextView) v.findViewById(R.id.header);
		viewHolder.nameText = (TextView) v.findViewById(R.id.pcl_name);
		viewHolder.typeIcon = (ImageView) v.findViewById(R.id.pcl_type);
		viewHolder.numberText = (TextView) v.findViewById(R.id.pcl_number);
		viewHolder.timeText = (TextView) v.findViewById(R.id.pcl_time);
		viewHolder.contactImage = (ImageView) v.findViewById(R.id.contact_image);
		viewHolder.headerSpec = (LinearLayout) v.findViewById(R.id.header_spec);
		viewHolder.durationText = (TextView) v.findViewById(R.id.pcl_duration);

		// The tag lets bindView reach the holder's views without searching the layout again.
		v.setTag(viewHolder);

		return (v);

	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {

		if (cursor != null) {
			CallLogViewHolder viewHolder = (CallLogViewHolder) view.getTag();
			viewHolder.showHeader = isFirstOfDay(cursor);

			// Records the first visible position and its pixel offset so onLoadFinished can scroll
			// back after the next page is swapped in; with no child yet the offset is 0.
			fragment.savedPosition = fragment.listView.getFirstVisiblePosition();
			View v = fragment.listView.getChildAt(0);
			fragment.savedTop = (v == null) ? 0 : v.getTop();

			// Rebinding after editMode changes shows or hides each checkbox; leaving edit mode
			// also clears it.
			if (fragment.editMode) {
				viewHolder.checkBox.setVisibility(View.VISIBLE);
			} else {
				viewHolder.checkBox.setVisibility(View.GONE);
				viewHolder.checkBox.setChecked(false);
			}

			// Binding the row at rowCount - 1 restarts loader 0 to fetch more; once a load leaves
			// rowCount unchanged, dataUnchanged is true and reaching the end no longer reloads.
			if (cursor.getPosition() == fragment.rowCount - 1) if (!fragment.dataUnchanged) fragment.getLoaderManager().restartLoader(0, null, fragment);

			if (viewHolder.showHeader) {
				viewHolder.headerSpec.setVisibility(View.VISIBLE);
				DateFormat headerFormat = new SimpleDateFormat("dd, MMM yyyy");
				String headerText = headerFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
				// Headers for the current day and for 24 * 60 * 60 * 1000 = 86,400,000 ms earlier
				// show the today and yesterday strings instead of a date.
				if (headerText.equals(headerFormat.format(new Date()))) headerText = fragment.getString(R.string.today);
				else if (headerText.equals(headerFormat.format(new Date(System.currentTimeMillis() - 24 * 60 * 60
						* 1000)))) headerText = fragment.getString(R.string.yesterday);

				viewHolder.headerText.setText(headerText);
			} else
				viewHolder.headerSpec.setVisibility(View.GONE);

			// The number column is both the shown number and the key for the name and photo
			// caches.
			String nameColText = cursor.getString(cursor.getColumnIndex("number"));
			String duration = cursor.getString(cursor.getColumnIndex("duration"));
			int callType = cursor.getInt(cursor.getColumnIndex("type"));

			long date = cursor.getLong(cursor.getColumnIndex("date"));
			viewHolder.id = cursor.getLong(cursor.getColumnIndex("_id"));

			// Set from the fragment's selection on every bind so a recycled view does not keep
			// another row's check.
			if (fragment.selectedIds.contains(viewHolder.id)) viewHolder.checkBox.setChecked(true);
			else
				viewHolder.checkBox.setChecked(false);

			viewHolder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));

			// Types 1, 0 and 2 get the system incoming, outgoing and missed icons, and type 3 the
			// app's call-through drawable.
			if (callType == 1) viewHolder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_incoming);
			else if (callType == 0) viewHolder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_outgoing);
			else if (callType == 2) viewHolder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_missed);
			else if (callType == 3) viewHolder.typeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);

			// Posted to the fragment's handler, so the contact lookups run after this bind returns
			// and write into this holder then.
			fragment.handler.post(new AdapterNameTask(this, nameColText, viewHolder));
			fragment.handler.post(new AdapterImageTask(this, nameColText, viewHolder));

			// Duration is stored as text, and Long.parseLong throws NumberFormatException on null
			// or non-numeric values; call-through rows use their own formatter.
			if (callType == 3) {
				viewHolder.durationText.setText(CallDurationFormatter.formatCallThroughDuration(Long.parseLong(duration)).toString());
			} else
				viewHolder.durationText.setText(CallDurationFormatter.formatDuration(Long.parseLong(duration)).toString());

			// Listeners are rebuilt on each bind so the click listener carries this row's number.
			viewHolder.logItem.setOnClickListener(new CallLogItemClickListener(this, nameColText, viewHolder));
			viewHolder.logItem.setOnLongClickListener(new CallLogItemLongClickListener(this));
			viewHolder.checkBox.setOnCheckedChangeListener(new CallLogItemCheckListener(this));
		}
	}
}

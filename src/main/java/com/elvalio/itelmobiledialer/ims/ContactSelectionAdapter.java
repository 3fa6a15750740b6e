/*
 * Fills each row of a contact-picking list from a cursor with the columns number, presencestate,
 * presencenote and name, and records which numbers are ticked. newView inflates a row and caches
 * its child views in a ContactViewHolder tag. bindView runs for every displayed row, recycled ones
 * included, and rewrites each of those views from the current cursor row. Each row's click and
 * check listeners are given this adapter. getSelectedNumbers returns the live selectedNumbers
 * list, not a copy.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.util.MessageTextFormatter;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.util.ArrayList;

final class ContactSelectionAdapter extends CursorAdapter{
	
	final IMSPeopleSelectionActivity activity;
	/**
	 * Starts empty in the constructor; bindView copies its contents onto each row's box.
	 */
	ArrayList selectedNumbers = null;
	
	public ContactSelectionAdapter(IMSPeopleSelectionActivity activity) {
		// There is no cursor yet and auto-requery is off, so rows appear only once a cursor is
		// supplied to the adapter.
		super(activity, null, false);
		this.activity = activity;
		selectedNumbers = new ArrayList();
	}
	
	@Override
	public void bindView(View row, Context context, Cursor cursor){
		ContactViewHolder holder = (ContactViewHolder)row.getTag();
		String number = cursor.getString(cursor.getColumnIndex("number"));
		int state = cursor.getInt(cursor.getColumnIndex("presencestate"));
		String status = cursor.getString(cursor.getColumnIndex("presencenote"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		// A missing or empty name falls back to showing the number.
		if(name!=null && !name.equals(""))
			holder.nameView.setText(name);
		else
			holder.nameView.setText(number);
		
		holder.statusView.setText(MessageTextFormatter.format(context, status));
		// Presence codes are 1 online, 2 busy and 3 away; 0 or any other value shows offline.
		if(state == 1) {
			holder.stateIcon.setBackgroundResource(android.R.drawable.presence_online);
		} else if(state == 3) {
			holder.stateIcon.setBackgroundResource(android.R.drawable.presence_away);
		} else if(state == 2){
			holder.stateIcon.setBackgroundResource(android.R.drawable.presence_busy);
		} else {
			holder.stateIcon.setBackgroundResource(android.R.drawable.presence_offline);
		}
		
		// A number found in the activity's shared refreshNumbers collection is drawn once with the
		// flag true and then removed, so later binds of that row pass false.
		if(IMSPeopleSelectionActivity.refreshNumbers.contains(number)) {
			activity.imageLoader.displayImage(number, holder.contactImage, true);
			IMSPeopleSelectionActivity.refreshNumbers.remove(number);
		}
		else
			activity.imageLoader.displayImage(number, holder.contactImage, false);
		
		int unreadCount = CallLogDatabase.getInstance(activity).getUnreadCount(number);
		String count = String.valueOf(unreadCount);
		// With zero unread the badge is set to GONE, which also frees its space.
		if(unreadCount > 0) {
			holder.notificationView.setVisibility(View.VISIBLE);
			holder.notificationView.setText(count);
		} else {
			holder.notificationView.setVisibility(View.GONE);
		}
		
		row.setOnClickListener(new ContactClickListener(this, holder));
        // The box is set before the new listener is attached, so this call is not reported to the
        // listener made for this row.
        if (selectedNumbers.contains(number)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }


        holder.checkBox.setOnCheckedChangeListener(new ContactCheckListener(this, number));
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View row = inflater.inflate(R.layout.ims_contact_selection_row, null);
		ContactViewHolder holder = new ContactViewHolder();
		holder.nameView = (TextView)row.findViewById(R.id.name);
		holder.stateIcon = (ImageView)row.findViewById(R.id.state);
		holder.statusView = (TextView)row.findViewById(R.id.status);
		holder.notificationView = (TextView)row.findViewById(R.id.notification);
		holder.contactImage = (ImageView)row.findViewById(R.id.contact_image);
        holder.checkBox = (CheckBox) row.findViewById(R.id.checkBoxSelection);
		row.setTag(holder);
		return row;
	}
	
	public ArrayList getSelectedNumbers() {
		return selectedNumbers;
	}

}

/*
 * Binds rows of the IMS message history cursor to list items, each row keyed by a number or a
 * group id. State flows both ways with ImsHistoryFragment2. Each bind writes the current scroll
 * position back to the fragment and reads its selection mode, selected ids and paging fields.
 * Binding the last loaded row restarts the fragment's loader to fetch the next page. A date header
 * appears above a row whenever its day differs from the row before it. Contact names and photos
 * are cached per number for the adapter's lifetime.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.util.MessageTextFormatter;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

final class HistoryCursorAdapter extends CursorAdapter {

	final ImsHistoryFragment2 fragment;
	private HashMap nameCache;
	private HashMap photoCache;

	public HistoryCursorAdapter(ImsHistoryFragment2 historyFragment)
	{
		super(historyFragment.getActivity(), null, false);
		nameCache = new HashMap();
		photoCache = new HashMap();
		fragment = historyFragment;
	}

	@Override
	public final boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor)
	{
		HistoryViewHolder2 holder = (HistoryViewHolder2)view.getTag();
		// This is saved on every bind so that onLoadFinished can put the list back at this row and
		// pixel offset after a reload swaps the cursor.
		fragment.scrollPosition = fragment.historyList.getFirstVisiblePosition();
		View firstVisibleChild =  fragment.historyList.getChildAt(0);
		fragment.scrollOffset = firstVisibleChild != null ? firstVisibleChild.getTop() : 0;
		if(fragment.selectionMode)
		{
			holder.itemSelect.setVisibility(View.VISIBLE);
		} else
		{
			holder.itemSelect.setVisibility(View.GONE);
			holder.itemSelect.setChecked(false);
		}
		// the last loaded row is bound: load the next page
		if(cursor.getPosition() == fragment.loadedCount - 1 && !fragment.reachedEnd)
		{
			// This runs only while reachedEnd is false. onLoadFinished sets reachedEnd to true
			// when a load brings no new rows, which stops further restarts.
			fragment.getLoaderManager().restartLoader(0, null, fragment);
		}
		String number = cursor.getString(cursor.getColumnIndex("number"));
		String messageContent = cursor.getString(cursor.getColumnIndex("messagecontent"));
		int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
		long date = cursor.getLong(cursor.getColumnIndex("date"));
		long logId = cursor.getLong(cursor.getColumnIndex("_id"));
		String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
		int position = cursor.getPosition();
		SimpleDateFormat simpledateFormat = new SimpleDateFormat("dd, MMM yyyy");
		String currentDay = simpledateFormat.format(Long.valueOf(cursor.getLong(cursor.getColumnIndex("date"))));
		String previousDay = "";
		// For the first row the move to position -1 fails, so previousDay stays empty and that row
		// always gets a header. The cursor is moved back afterwards because the rest of bindView
		// reads the current row.
		if(cursor.moveToPosition(position - 1))
		{
			previousDay = simpledateFormat.format(Long.valueOf(cursor.getLong(cursor.getColumnIndex("date"))));
		}
		cursor.moveToPosition(position);
		boolean showHeader = false;
		// Two adjacent rows from the same calendar day share one header; a row whose day differs
		// from the row above starts a new one.
		if(!previousDay.equalsIgnoreCase(""))
		{
			if(currentDay.equalsIgnoreCase(previousDay))
			{
				showHeader = false;
			} else
			{
				showHeader = true;
			}
		} else
		{
			showHeader = true;
		}
		if(showHeader)
		{
			holder.headerLayout.setVisibility(View.VISIBLE);
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
			String head = dateFormat.format(Long.valueOf(date));
			// The day is matched against today, then against now minus 24 hours.
			if(head.equals(dateFormat.format(new Date())))
			{
				head = fragment.getString(R.string.today);
			} else
			if(head.equals(dateFormat.format(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS))))
			{
				head = fragment.getString(R.string.yesterday);
			}
			holder.header.setText(head);
		} else
		{
			holder.headerLayout.setVisibility(View.GONE);
		}
		holder.groupId = groupId;
		// The check state comes from the fragment's selectedIds, matched against this row's group
		// id.
		if(fragment.selectedIds.contains(groupId))
		{
			holder.itemSelect.setChecked(true);
		} else
		{
			holder.itemSelect.setChecked(false);
		}
		DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		holder.timeView.setText(dateFormat.format(new Date(date)));
		// Types 1 and 2 both use the incoming icon and 0 uses the outgoing one. Any other type
		// leaves whatever background the recycled view already had.
		if(messageType == 1)
		{
			holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
		} else
		if(messageType == 0)
		{
			holder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
		} else
		if(messageType == 2)
		{
			holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
		}
		String contactName = "";
		// The lookup result is cached even when it is null or empty, so each number is queried at
		// most once per adapter.
		if(!nameCache.containsKey(number))
		{
			contactName = ContactHelper.getContactName(fragment.getActivity(), number);
			nameCache.put(number, contactName);
		} else
		{
			contactName = (String)nameCache.get(number);
		}
		// Group rows show the group name and member count, so a three-member group reads 3
		// Participants. Other rows show the contact name with the number, or the bare number with
		// an unknown label.
		if(groupId != null)
		{
			holder.nameView.setText(CallLogDatabase.getInstance(fragment.getActivity()).getGroupName(groupId));
			holder.numberView.setText((new StringBuilder()).append(CallLogDatabase.getInstance(fragment.getActivity()).getGroupMembers(groupId).length).append(" Participants").toString());
		} else
		if(contactName != null && !contactName.equals(""))
		{
			holder.nameView.setText(contactName);
			holder.numberView.setText(number);
		} else
		{
			holder.nameView.setText(number);
			holder.numberView.setText(fragment.getString(R.string.unknown));
		}
		Bitmap bitmap = null;
		if(!photoCache.containsKey(number))
		{
			bitmap = ContactHelper.getContactPhoto(fragment.getActivity(), number);
			photoCache.put(number, bitmap);
		} else
		{
			bitmap = (Bitmap)photoCache.get(number);
		}
		// Group rows always use the group icon, even though a photo was looked up for the number.
		if(groupId != null)
		{
			holder.contactImage.setImageResource(R.drawable.ic_action_group);
		} else
		if(bitmap == null)
		{
			holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
		} else
		{
			holder.contactImage.setImageBitmap(bitmap);
		}
		holder.durationView.setText(MessageTextFormatter.format(context, messageContent));
		int notificationCount = 0;
		// Unread counts are read from the database on every bind, per number or per group.
		if(groupId == null)
		{
			notificationCount = CallLogDatabase.getInstance(fragment.getActivity()).getUnreadCount(number);
		} else
		{
			notificationCount = CallLogDatabase.getInstance(fragment.getActivity()).getUnreadGroupCount(groupId);
		}
		if(notificationCount > 0)
		{
			holder.notification.setVisibility(View.VISIBLE);
			holder.notification.setText(String.valueOf(notificationCount));
		} else
		{
			holder.notification.setVisibility(View.GONE);
		}
		// New listeners are made on each bind so that they carry this row's id, group and number,
		// not those of the row the view last showed.
		holder.contentLayout.setOnClickListener(new HistoryItemClickListener(this, logId, groupId, number));
		holder.itemSelect.setOnCheckedChangeListener(new HistoryItemCheckListener(this));
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// The view is inflated without a parent. Its child lookups are done once and kept in the
		// tag holder that bindView reads.
		LayoutInflater inflater =  fragment.getLayoutInflater(fragment.savedState);
		View view = inflater.inflate(R.layout.ims_history_items, null);
		HistoryViewHolder2 holder = new HistoryViewHolder2();
		holder.header = (TextView)view.findViewById(R.id.pcl_header);
		holder.itemSelect = (CheckBox)view.findViewById(R.id.item_select);
		holder.nameView = (TextView)view.findViewById(R.id.pcl_name);
		holder.typeIcon = (ImageView)view.findViewById(R.id.pcl_type);
		holder.numberView = (TextView)view.findViewById(R.id.pcl_number);
		holder.timeView = (TextView)view.findViewById(R.id.pcl_time);
		holder.contactImage = (ImageView)view.findViewById(R.id.contact_image);
		holder.durationView = (TextView)view.findViewById(R.id.pcl_duration);
		holder.notification = (TextView)view.findViewById(R.id.notification);
		holder.contentLayout = (LinearLayout)view.findViewById(R.id.pcl_content);
		holder.headerLayout = (LinearLayout)view.findViewById(R.id.header);
		view.setTag(holder);
		return view;
	}

}

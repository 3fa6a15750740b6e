/*
 * Binds the message history list, where each cursor row is either a one-to-one entry (groupid
 * null) or a group entry. A row shows an optional date header, a type icon, a name with a number
 * or group summary, a picture, the content or a file-transfer status, and an unread badge. The
 * adapter reads and writes much state on its ImsHistoryFragment: it resets the name and photo
 * caches, stores the scroll position, and consults selectionMode, selectedNumbers and selectedIds.
 * It also restarts the fragment's loader when binding reaches the last loaded row. newView caches
 * child views in a HistoryViewHolder tag, and bindView rewrites all of them for recycled rows.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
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

final class ImsHistoryAdapter extends CursorAdapter
        {

            /**
             * Owner of the list, the caches, the selection sets and the loader that this adapter
             * drives.
             */
            final ImsHistoryFragment fragment;

            public ImsHistoryAdapter( ImsHistoryFragment historyFragment )
            {
                super( historyFragment.getActivity(), null, false );
                fragment = historyFragment;
                // Creating an adapter replaces the fragment's caches, dropping any names and
                // photos looked up earlier.
                fragment.nameCache = new HashMap<String, String>();
                fragment.photoCache = new HashMap<String, Bitmap>();
            }

            public boolean areAllItemsEnabled()
            {
                // Makes the list consult isEnabled for each position rather than treat all rows as
                // enabled.
                return false;
            }

            public void bindView(View view, Context context, Cursor cursor )
            {
                HistoryViewHolder tag = (HistoryViewHolder)view.getTag();
                // Every bind overwrites the fragment's stored first visible position and the first
                // child's top offset, which is 0 when the list has no children yet.
                fragment.firstVisible = fragment.historyList.getFirstVisiblePosition();
                View child = fragment.historyList.getChildAt( 0 );
                fragment.scrollOffset = child == null ? 0 : child.getTop();
                // Outside selection mode the box is hidden; its tick is still set again from the
                // selection sets further down.
                if( fragment.selectionMode )
                {
                    tag.selectBox.setVisibility( View.VISIBLE );
                } else
                {
                    tag.selectBox.setVisibility( View.GONE );
                    tag.selectBox.setChecked( false );
                }
                // Paging trigger: with pendingCount 50, binding the row at position 49 restarts
                // loader 0 unless loadDone is set, and no other row does so.
                if( cursor.getPosition() == fragment.pendingCount - 1 && !fragment.loadDone )
                {
                    fragment.getLoaderManager().restartLoader( 0, null, fragment );
                }

                String number = cursor.getString(cursor.getColumnIndex("number"));
                String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                int msg_type = cursor.getInt(cursor.getColumnIndex("messagetype"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                long id = cursor.getLong( cursor.getColumnIndex( "_id" ) );
                String group_id = cursor.getString( cursor.getColumnIndex( "groupid" ) );
                int delivery_status = cursor.getInt( cursor.getColumnIndex( "deliverystatus" ) );
                int position = cursor.getPosition();
                // a date header is shown when the previous row falls on another day
                boolean showHeader;
                SimpleDateFormat dayFormat;
                String previousDay;
                if( position > 0 )
                {
                    dayFormat = new SimpleDateFormat( "dd, MMM yyyy" );
                    String currentDay = dayFormat.format( Long.valueOf( cursor.getLong( cursor.getColumnIndex( "date" ) ) ) );
                    previousDay = "";
                    // If the previous row can't be reached, previousDay stays empty and the header
                    // is shown.
                    if( cursor.moveToPosition( position - 1 ) )
                    {
                        previousDay = dayFormat.format( Long.valueOf( cursor.getLong( cursor.getColumnIndex( "date" ) ) ) );
                    }
                    // Moves back to this row, so the cursor is left at the position bindView was
                    // called with.
                    cursor.moveToPosition( position );
                    showHeader = true;
                    // Two messages from the same calendar day give equal strings and no header;
                    // the first row of a new day gets one.
                    if( !previousDay.equalsIgnoreCase( "" ) )
                    {
                        showHeader = !currentDay.equalsIgnoreCase( previousDay );
                    }
                } else
                {
                    showHeader = true;
                }
                if( showHeader )
                {
                    tag.headerLayout.setVisibility( View.VISIBLE );
                    SimpleDateFormat headerFormat = new SimpleDateFormat( "dd, MMM yyyy" );
                    String header = headerFormat.format( Long.valueOf( date ) );
                    // Today and yesterday are found by comparing formatted day strings, where
                    // yesterday is now minus one day's milliseconds.
                    if( header.equals( headerFormat.format( new Date() ) ) )
                    {
                        header = fragment.getString( R.string.today );
                    } else if( header.equals( headerFormat.format( new Date( System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS ) ) ) )
                    {
                        header = fragment.getString( R.string.yesterday );
                    }
                    tag.headerView.setText( header );
                } else
                {
                    tag.headerLayout.setVisibility( View.GONE );
                }
                tag.number = number;
                tag.groupId = group_id;
                // The box is ticked when the row's number is in selectedNumbers or its group id is
                // in selectedIds.
                if( !fragment.selectedNumbers.contains( number ) && !fragment.selectedIds.contains( group_id ) )
                {
                    tag.selectBox.setChecked( false );
                } else
                {
                    tag.selectBox.setChecked( true );
                }
                tag.timeView.setText( DateFormat.getTimeInstance( DateFormat.SHORT ).format( new Date( date ) ) );
                // Types 1 and 2 both use the incoming icon and 0 the outgoing one; any other type
                // leaves whatever icon the recycled view had.
                if (msg_type == 1) {
                    tag.typeIcon.setBackgroundResource( R.drawable.ims_incoming );
                } else if (msg_type == 0) {
                    tag.typeIcon.setBackgroundResource( R.drawable.ims_outgoing );
                }else if (msg_type == 2) {
                    tag.typeIcon.setBackgroundResource( R.drawable.ims_incoming );
                }
                Bitmap bitmap;
                String contactName;
                // Using containsKey rather than a null check also caches a failed lookup (a null
                // name), so each number is queried at most once per adapter.
                if( !fragment.nameCache.containsKey( number ) )
                {
                    contactName = ContactHelper.getContactName( fragment.getActivity(), number );
                    fragment.nameCache.put( number, contactName );
                } else
                {
                    contactName = fragment.nameCache.get( number );
                }
                if( group_id != null )
                {
                    // For a group row the group's member count is shown, e.g. a three-member group
                    // reads 3 Participants; the contact name looked up above is not used.
                    tag.nameView.setText(CallLogDatabase.getInstance(fragment.getActivity()).getGroupName(group_id));
                    tag.numberView.setText(CallLogDatabase.getInstance(fragment.getActivity()).getGroupMembers(group_id).length + " Participants");
                } else if( contactName == null || contactName.equals( "" ) )
                {
                    // Unknown contact: the number moves to the name line and the number line reads
                    // unknown.
                    tag.nameView.setText( number );
                    tag.numberView.setText( fragment.getString( R.string.unknown ) );
                } else
                {
                    tag.nameView.setText( contactName );
                    tag.numberView.setText( number );
                }
                // Photos are decoded at 96 by 96 and cached per number in the same way, a null
                // bitmap included.
                if( !fragment.photoCache.containsKey( number ) )
                {
                    bitmap = ProfilePictureManager.loadBitmap( context, number, 96, 96 );
                    fragment.photoCache.put( number, bitmap );
                } else
                {
                    bitmap = fragment.photoCache.get( number );
                }
                // Group rows use the group icon even when a bitmap is cached for the number.
                if( group_id != null )
                {
                    tag.contactImage.setImageResource( R.drawable.ic_action_group );
                } else if( bitmap == null )
                {
                    tag.contactImage.setImageResource( R.drawable.pic_phonebook_no_image );
                } else
                {
                    tag.contactImage.setImageBitmap( bitmap );
                }
                TextView textview = tag.durationView;
                // Entries whose content starts with [file]: show a transfer status instead of
                // their text.
                if( content.startsWith( "[file]:" ) )
                {
                    // Outgoing: 200 is success, 404 is failure, and any other status counts as
                    // ongoing. The line is cleared first, so a case with no status text shows none.
                    textview.setText( "" );
                    if( msg_type == 0 )
                    {
                        if( delivery_status == 200 )
                        {
                            textview.setText( R.string.ft_sending_successful );
                        } else if( delivery_status == 404 )
                        {
                            textview.setText( R.string.ft_sending_failed );
                        } else
                        {
                            textview.setText( R.string.ft_sending_ongoing );
                        }
                    } else if( msg_type == 1 )
                    {
                        // Incoming transfers show 200 as received, 1000 as ongoing and 404 as
                        // failed; other codes, and type 2 entries, leave the line empty.
                        if( delivery_status == 200 )
                        {
                            textview.setText( R.string.ft_receiving_sucessful );
                        } else if( delivery_status == 1000 )
                        {
                            textview.setText( R.string.ft_receiving_ongoing );
                        } else if( delivery_status == 404 )
                        {
                            textview.setText( R.string.ft_receiving_failed );
                        }
                    }
                } else
                {
                    // Ordinary messages show their content run through MessageTextFormatter.
                    textview.setText( MessageTextFormatter.format( fragment.getActivity(), content ) );
                }
                int notificationCount;
                // The badge counts unread messages for the group when there is one, otherwise for
                // the number.
                if( group_id == null )
                {
                    notificationCount = CallLogDatabase.getInstance(fragment.getActivity()).getUnreadCount(number);
                } else
                {
                    notificationCount = CallLogDatabase.getInstance(fragment.getActivity()).getUnreadGroupCount(group_id);
                }

                if( notificationCount > 0 )
                {
                    tag.notificationView.setVisibility( View.VISIBLE );
                    tag.notificationView.setText( String.valueOf( notificationCount ) );
                } else
                {
                    tag.notificationView.setVisibility( View.GONE );
                }
                // Listeners are made again on every bind, so they carry this row's id, group and
                // number and not those of the row the view showed before.
                tag.contentLayout.setOnClickListener( new HistoryClickListener(this, id, group_id, number ) );
                tag.selectBox.setOnCheckedChangeListener( new HistoryCheckListener(this, group_id ) );
            }

            public View newView(Context context, Cursor cursor, ViewGroup viewgroup )
            {
                // The row is inflated through the fragment's inflater with no parent and tagged
                // with a holder, so bindView needs no findViewById calls.
                View view = fragment.getLayoutInflater(fragment.savedState).inflate(R.layout.ims_history_items, null );
                HistoryViewHolder holder = new HistoryViewHolder();
                holder.headerView = (TextView)view.findViewById(R.id.pcl_header);
                holder.selectBox = (CheckBox)view.findViewById(R.id.item_select);
                holder.nameView = (TextView)view.findViewById(R.id.pcl_name);
                holder.typeIcon = (ImageView)view.findViewById(R.id.pcl_type);
                holder.numberView = (TextView)view.findViewById(R.id.pcl_number);
                holder.timeView = (TextView)view.findViewById(R.id.pcl_time);
                holder.contactImage = (ImageView)view.findViewById(R.id.contact_image);
                holder.durationView = (TextView)view.findViewById(R.id.pcl_duration);
                holder.notificationView = (TextView)view.findViewById(R.id.notification);
                holder.contentLayout = (LinearLayout)view.findViewById(R.id.pcl_content);
                holder.headerLayout = (LinearLayout)view.findViewById(R.id.header);
                view.setTag( holder );
                return view;
            }
        }

package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.support.v4.widget.CursorAdapter;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.util.MessageTextFormatter;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Row adapter for the message history list. Name and picture lookups are cached per number on the
 * fragment, so each contact is looked up once per adapter.
 */
final class ImsHistoryAdapter extends CursorAdapter
        {

            final ImsHistoryFragment activity;

            public ImsHistoryAdapter( ImsHistoryFragment imshistoryfragment )
            {
                super( imshistoryfragment.getActivity(), null, false );
                activity = imshistoryfragment;
                // Both caches are replaced on construction, so a new adapter starts with empty
                // lookups.
                activity.nameCache = new HashMap<String, String>();
                activity.numberCache = new HashMap<String, Bitmap>();
            }

            public boolean areAllItemsEnabled()
            {
                return false;
            }

            /**
             * Fills a recycled row from the cursor's current row. Every view state is set on each
             * call, because a row can still hold the values of another entry.
             */
            public void bindView(View view, Context context, Cursor cursor )
            {
                HistoryViewHolder tag = (HistoryViewHolder)view.getTag();
                // The list's scroll position is recorded on every bind. An empty list has no child
                // 0, so the offset falls back to 0.
                activity.firstVisible = activity.historyList.getFirstVisiblePosition();
                View child = activity.historyList.getChildAt( 0 );
                activity.scrollOffset = child == null ? 0 : child.getTop();
                // Outside selection mode the box is also unchecked, so a recycled row doesn't show
                // a stale tick.
                if( activity.selectionMode )
                {
                    tag.selectBox.setVisibility( 0 );
                } else
                {
                    tag.selectBox.setVisibility( 8 );
                    tag.selectBox.setChecked( false );
                }
                // Runs only when the last of the pendingCount rows is bound and loadDone is still
                // false.
                if( cursor.getPosition() == activity.pendingCount - 1 && !activity.loadDone )
                {
                    activity.getLoaderManager().restartLoader( 0, null, activity );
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
                boolean flag;
                SimpleDateFormat simpledateformat;
                String s2;
                String s3;
                // Days are compared as "dd, MMM yyyy" strings, so two rows share a header only if
                // they fall on the same calendar day in the default time zone.
                if( position > 0 )
                {
                    simpledateformat = new SimpleDateFormat( "dd, MMM yyyy" );
                    String s1 = simpledateformat.format( Long.valueOf( cursor.getLong( cursor.getColumnIndex( "date" ) ) ) );
                    s2 = "";
                    // If the previous row can't be reached, s2 stays empty and the header is
                    // shown.
                    if( cursor.moveToPosition( position - 1 ) )
                    {
                        s2 = simpledateformat.format( Long.valueOf( cursor.getLong( cursor.getColumnIndex( "date" ) ) ) );
                    }
                    // Moves back so the cursor is left on the row being bound.
                    cursor.moveToPosition( position );
                    s3 = "";
                    flag = true;
                    if( !s2.equalsIgnoreCase( s3 ) )
                    {
                        flag = !s1.equalsIgnoreCase( s2 );
                    }
                } else
                {
                    flag = true;
                }
                if( flag )
                {
                    tag.headerLayout.setVisibility( View.VISIBLE );
                    SimpleDateFormat simpledateformat1 = new SimpleDateFormat( "dd, MMM yyyy" );
                    String s4 = simpledateformat1.format( Long.valueOf( date ) );
                    // "Today" and "yesterday" are found by formatting now and now minus 24 hours
                    // the same way.
                    if( s4.equals( simpledateformat1.format( new Date() ) ) )
                    {
                        s4 = activity.getString( R.string.today );
                    } else if( s4.equals( simpledateformat1.format( new Date( System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS ) ) ) )
                    {
                        s4 = activity.getString( R.string.yesterday );
                    }
                    tag.headerView.setText( s4 );
                } else
                {
                    tag.headerLayout.setVisibility( View.GONE );
                }
                tag.number = number;
                tag.groupId = group_id;
                // Checked if either the number or the group id is in the selection, set on every
                // bind because of recycling.
                if( !activity.selectedNumbers.contains( number ) && !activity.selectedIds.contains( group_id ) )
                {
                    tag.selectBox.setChecked( false );
                } else
                {
                    tag.selectBox.setChecked( true );
                }
                // 3 is DateFormat.SHORT, which gives a locale-dependent short time.
                tag.timeView.setText( DateFormat.getTimeInstance( 3 ).format( new Date( date ) ) );
                if (msg_type == 1) {
                    tag.typeIcon.setBackgroundResource( R.drawable.ims_incoming );
                } else if (msg_type == 0) {
                    tag.typeIcon.setBackgroundResource( R.drawable.ims_outgoing );
                }else if (msg_type == 2) {
                    tag.typeIcon.setBackgroundResource( R.drawable.ims_incoming );
                }
                Bitmap bitmap;
                String contactName;
                // containsKey is used instead of a null check, so a number with no contact name is
                // also cached and not looked up again.
                if( !activity.nameCache.containsKey( number ) )
                {
                    String s5 = ContactHelper.getContactName( activity.getActivity(), number );
                    activity.nameCache.put( number, s5 );
                    contactName = s5;
                } else
                {
                    contactName = activity.nameCache.get( number );
                }
                // Group rows ignore the contact name and show the group's name and participant
                // count instead.
                if( group_id != null )
                {
                    tag.nameView.setText(CallLogDatabase.getInstance(activity.getActivity()).getGroupName(group_id));
                    tag.numberView.setText(CallLogDatabase.getInstance(activity.getActivity()).getGroupMembers(group_id).length + " Participants");
                } else if( contactName == null || contactName.equals( "" ) )
                {
                    tag.nameView.setText( number );
                    tag.numberView.setText( activity.getString( R.string.unknown ) );
                } else
                {
                    tag.nameView.setText( contactName );
                    tag.numberView.setText( number );
                }
                // Pictures are cached the same way, including a null result for a number with no
                // picture.
                if( !activity.numberCache.containsKey( number ) )
                {
                    Bitmap bitmap1 = ProfilePictureManager.loadBitmap( context, number, 96, 96 );
                    activity.numberCache.put( number, bitmap1 );
                    bitmap = bitmap1;
                } else
                {
                    bitmap = activity.numberCache.get( number );
                }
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
                // Content starting with "[file]:" is a file transfer. A status line is shown
                // instead of the text.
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
                        // Incoming: 200 is success, 1000 is ongoing, and 404 is failure.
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
                    textview.setText( MessageTextFormatter.format( activity.getActivity(), content ) );
                }
                int notificationCount;
                if( group_id == null )
                {
                    notificationCount = CallLogDatabase.getInstance(activity.getActivity()).getUnreadCount(number);
                } else
                {
                    notificationCount = CallLogDatabase.getInstance(activity.getActivity()).getUnreadGroupCount(group_id);
                }

                if( notificationCount > 0 )
                {
                    tag.notificationView.setVisibility( View.VISIBLE );
                    tag.notificationView.setText( String.valueOf( notificationCount ) );
                } else
                {
                    tag.notificationView.setVisibility( View.GONE );
                }
                // Listeners are rebuilt on each bind so they carry this row's id, group and
                // number.
                tag.contentLayout.setOnClickListener( new HistoryClickListener(this, id, group_id, number ) );
                tag.selectBox.setOnCheckedChangeListener( new HistoryCheckListener(this, group_id ) );
            }

            /**
             * Inflates a row and stores its view holder as the tag that the bind method reads
             * back.
             */
            public View newView(Context context, Cursor cursor, ViewGroup viewgroup )
            {
                View view = activity.getLayoutInflater(activity.savedState).inflate(R.layout.ims_history_items, null );
                HistoryViewHolder historyviewholder = new HistoryViewHolder();
                historyviewholder.headerView = (TextView)view.findViewById(R.id.pcl_header);
                historyviewholder.selectBox = (CheckBox)view.findViewById(R.id.item_select);
                historyviewholder.nameView = (TextView)view.findViewById(R.id.pcl_name);
                historyviewholder.typeIcon = (ImageView)view.findViewById(R.id.pcl_type);
                historyviewholder.numberView = (TextView)view.findViewById(R.id.pcl_number);
                historyviewholder.timeView = (TextView)view.findViewById(R.id.pcl_time);
                historyviewholder.contactImage = (ImageView)view.findViewById(R.id.contact_image);
                historyviewholder.durationView = (TextView)view.findViewById(R.id.pcl_duration);
                historyviewholder.notificationView = (TextView)view.findViewById(R.id.notification);
                historyviewholder.contentLayout = (LinearLayout)view.findViewById(R.id.pcl_content);
                historyviewholder.headerLayout = (LinearLayout)view.findViewById(R.id.header);
                view.setTag( historyviewholder );
                return view;
            }
        }

/*
 * Lets the user invite contacts by SMS or email from a ViewPager whose pages come from
 * InvitePagerAdapter. selectedContactIds holds Long contact ids. sendSmsInvites looks up one phone
 * number per contact and broadcasts the recipients and message text to the dialer.
 * sendEmailInvites gathers email addresses and opens a mail composer. Status text and icon changes
 * are posted to a handler created in onCreate, so they must not be called earlier. Dialogs 101 to
 * 104 are built by id, and the options menu opens 103 and 104.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AdapterScrollListener;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.util.ArrayList;

public class InviteFriendsActivity extends FragmentActivity {

	static Context appContext;
	
	private ViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;
		
	/**
	 * Holds Long contact ids; dialog 102 casts each entry to Long.
	 */
	ArrayList selectedContactIds;
	static AdapterScrollListener selectionManager;
	
	private Handler mainHandler;

	
	///////////////////////////////////////////
	//  utils  
	///////////////////////////////////////////

	/** looks up the first phone number of each contact and asks the dialer to send them the invitation sms */
	static void sendSmsInvites(InviteFriendsActivity activity, ArrayList contactIds) {
		// Makes one query per contact and takes only the first row. Contacts with no number are
		// skipped, and if none have a number, nothing is sent.
		ArrayList numbers = new ArrayList();
		for (int i=0; i<contactIds.size(); i++){
			long contactId = (Long) contactIds.get(i);
			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			String[] projection = {"_id", "contact_id", "data1", "data2"};
			String selection = "contact_id = '" + contactId + "'";
			// Sorts by number text in localized ascending order, so "first" means the lowest
			// number under that ordering.
			Cursor cursor = activity.getContentResolver().query(uri, projection, selection, null, "data1 COLLATE LOCALIZED ASC");
			Log.d("result found", "" + cursor.getCount());
			int columnIndex = cursor.getColumnIndex("data1");
			String number;
			if (cursor.moveToNext()) {
				number = cursor.getString(columnIndex);
			} else {
				number = null;
			}
			cursor.close();
			if (number!=null) {
				numbers.add(number);
			}
		}
		if (numbers.size() != 0) {
			String[] recipients = (String[]) numbers.toArray(new String[numbers.size()]);
			// The broadcast carries a "sendsms" marker, the recipients under "to1", and the body
			// under "compose". The body is sms_content with each match of "name" replaced by
			// app_name, because replaceAll treats its first argument as a regex.
			Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			intent.putExtra("sendsms", "");
			intent.putExtra("to1", recipients);
			intent.putExtra("compose",
					activity.getString(R.string.sms_content).replaceAll("name", activity.getString(R.string.app_name)));
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}
	}

	/** collects the email addresses of the contacts and opens a mail composer with the invitation */
	static void sendEmailInvites(InviteFriendsActivity activity, ArrayList contactIds) {
		// Contacts for which ContactHelper returns no address are skipped; with no addresses at
		// all, no composer is opened.
		ArrayList emails = new ArrayList();
		for (int i=0; i<contactIds.size(); i++){
			String emailAddress = ContactHelper.getEmailAddress(activity, (Long)(contactIds.get(i)));
			if (emailAddress!=null) {
				emails.add(emailAddress);
			}
		}
		if (emails.size() != 0) {
			String[] recipients = (String[]) emails.toArray(new String[emails.size()]);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject));
			intent.putExtra(Intent.EXTRA_TEXT,
					activity.getString(R.string.sms_content).replaceAll("name", activity.getString(R.string.app_name)));
			// EXTRA_EMAIL takes a String array, so every collected address is a recipient.
			intent.putExtra(Intent.EXTRA_EMAIL, recipients);
			activity.startActivity(intent);
		}
	}
	
	
	public final void setStatusText( String text ) {
        // Posted rather than set directly, so it can be called from any thread once mainHandler
        // exists.
        mainHandler.post( new StatusTextUpdater(this,text ));
    }

    public final void setStatusIcon( boolean success ) {
        // Registered maps to the active icon and anything else to the inactive one.
        int imgID = success ? R.drawable.active : R.drawable.inactive;
        mainHandler.post( new StatusIconUpdater(this,imgID));
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.invite_friends_main_layout);	    
	    viewPager = (ViewPager)findViewById(R.id.viewPager);
	    pagerAdapter = new InvitePagerAdapter( this,getSupportFragmentManager());
	    viewPager.setAdapter(pagerAdapter);
	    viewPager.setCurrentItem(0);
	    
	    // Must be created before the setStatusText and setStatusIcon calls just below, which post
	    // to it.
	    mainHandler = new Handler();
	    LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter")); //$NON-NLS-1$
	    // Starts with the dialer's static status message and SIPProvider's current registration
	    // flag.
	    setStatusText( ITelMobileDialerGUI.statusMessage );
        setStatusIcon( SIPProvider.registered );
        if(!SIPProvider.getInstance().VOIP){
        	// INVISIBLE keeps the indicator's layout space while hiding it when VoIP is off.
        	findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
        }
    }
	
	

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, matching the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver dialpadReceiver = new InviteDialpadReceiver(this);
    
	/* ============================
	 *		Dialog Creation
	 * ============================ 
	 */
	 
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		
		case 101 : // sms present alert
			return new AlertDialog.Builder(this)
		    	  .setIcon(R.drawable.icon)
		          .setMessage(getString(R.string.send_sms_confirmation))
		          .setTitle(getString(R.string.send_sms_title))
		          .setPositiveButton(getString(R.string.yes_button), new SmsConfirmListener(this))
		          .setNegativeButton(getString(R.string.no_button), null)
		          .create();
		    
		case 102: // email present alert
			// Dialog 102 checks for email addresses when it is created. With none, it shows a
			// toast and breaks out to return null, so no dialog appears and none is cached.
			ArrayList selectedEmails = new ArrayList();
			String emailAddress;			
			for (int i=0; i<selectedContactIds.size(); i++){
				emailAddress = ContactHelper.getEmailAddress(this, (Long)(selectedContactIds.get(i)));
				if (emailAddress!=null) {
					selectedEmails.add(emailAddress);
				}
			}
			if (selectedEmails.size() == 0) {
				Toast.makeText(this, getString(R.string.no_email_alert), 2000).show();
				break;
			}
			
			return new AlertDialog.Builder(this)
		    	  .setIcon(R.drawable.icon)
		          .setMessage(getString(R.string.send_email_confirmation))
		          .setTitle(getString(R.string.send_email_title))
		          .setPositiveButton(getString(R.string.yes_button), new EmailConfirmListener(this))
		          .setNegativeButton(getString(R.string.no_button), null)
		          .create();
		
		case 103: // send sms missing number alert
			String dialogTitle = getString(R.string.enter_number_title);
			String dialogContent = getString(R.string.enter_number_content);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder
	        .setIcon(R.drawable.icon)
	        .setTitle(dialogTitle);
	        // A numeric field for entering the SMS number by hand.
	        final EditText numberInput = new EditText(this);
	        numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
	        numberInput.setHint(dialogContent);
	        builder.setPositiveButton(android.R.string.ok, new NumberInputListener(this,numberInput));
	        builder.setOnCancelListener( new NumberInputCancelListener(this) );
	        final AlertDialog alertDialog = builder.create();
	        alertDialog.setView(numberInput, 10, 10, 10, 10 );
	        return alertDialog;
		
		case 104: // send email missing address alert
			String msgTitle = getString(R.string.enter_email_title);
			String msgContent = getString(R.string.enter_email_content);
			
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setIcon(R.drawable.icon).setTitle(msgTitle);
			EditText input = new EditText(this);
			// Combines the text class with the email-address variation to get an email keyboard.
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			input.setHint(msgContent);
			builder2.setPositiveButton(android.R.string.ok, new EmailInputListener(this,input));
			builder2.setNegativeButton(R.string.cancel, new EmailInputNegativeListener(this));
			builder2.setOnCancelListener( new EmailInputCancelListener(this));
			AlertDialog alert = builder2.create();
			alert.setView(input, 10, 10, 10, 10 );
			return alert;
		}
		
	return null;
	}
	
	/*===============================================
	 * 		options menu
	 *===============================================
	 */
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case R.id.send_sms:
    		// Removing before showing rebuilds the dialog, so the input field starts empty each
    		// time the menu item is used.
    		removeDialog(103);
            showDialog(103);
    		break;
    	case R.id.send_email:
    		removeDialog(104);
            showDialog(104);
    		break;
    }

    // Passes every item on to the superclass as well, including the two handled here.
    return super.onOptionsItemSelected(item);
    }
    
 
}

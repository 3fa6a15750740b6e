/*
 * Shows one contact's name, a cropped band of its photo, its phone numbers and a favourite star,
 * with the contact taken from the intent extras "name", "_id" and "lookup". The call, SMS and IMS
 * buttons sit in an options panel that starts hidden; each sends phoneNumber, stripped to digits,
 * as a local broadcast and closes the activity. A local receiver is registered in onCreate and
 * removed in onDestroy. Dragging the finger downward widens the visible band of the photo, and
 * lifting it restores the original band.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.AppForegroundState;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ShowDetailsActivity extends Activity implements GestureDetector.OnGestureListener, View.OnClickListener
{
	private ImageButton favButton=null;
	private String contactName=null;
	private String lookupKey=null;
	/**
	 * Holds -1 when the intent has no "_id" extra.
	 */
	Long contactId=null;
	/**
	 * Read by onClick; starts empty until something assigns the chosen number.
	 */
	String phoneNumber="";
	LinearLayout optionsLayout=null;
	private LinearLayout detailsLayout=null;
	private ImageButton callButton=null;
	private ImageButton smsButton=null;
	private ImageButton imsButton=null;
	ListView phoneNumberList;
	private Handler handler;
	private ImageView contactImage;
	/**
	 * photo is the full photo scaled to screen width, and croppedPhoto is the default middle band
	 * that is restored on touch release.
	 */
	private Bitmap photo=null;
	private Bitmap croppedPhoto=null;
	private float screenWidth;
	private float screenHeight;
	private float scaledHeight;
	/**
	 * The number of rows trimmed from both the top and the bottom of the scaled photo.
	 */
	private int imageOffset;
	private GestureDetector gestureDetector;
	private boolean scrolled=false;
	
	private BroadcastReceiver receiver = new DialerReceiver(this);
	
	/**
	 * Converts dp to pixels as dp × densityDpi / 160, with a floor of 1, e.g. 160 dp at 320 dpi
	 * gives 320 px, and 0.2 dp at 160 dpi gives 0.2, raised to 1.
	 */
	private static float dpToPixels(float convertValue, Context context)
	{
		Resources r=context.getResources();
		DisplayMetrics disp=r.getDisplayMetrics();
		float dpi=disp.densityDpi;
		float dpFactor=dpi/160;
		float ret=convertValue*dpFactor;
		if(ret<1)
			ret=1;
		return ret;
	}
	
	/**
	 * Any exception from the favourite lookup is logged and the star shows as off.
	 */
	final void refreshFavouriteButton() {
		boolean isFav = false;
		try{
			isFav =  ContactHelper.isFavourite(this, contactId + "");
		}catch(Exception e){
			Log.e("ShowDetailsActivity", "Could not load favourite data. cause ("+ e.getMessage() +")");
		}
		if (isFav) {
			favButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
 		} else {
			favButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
		}
	}
	
	/**
	 * The extra's key names the action and its value is the number; the broadcast is local to this
	 * process.
	 */
	private void sendDialerIntent(String intentString, String intentData) {

		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");

		intent.putExtra(intentString, intentData);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	@Override
	public void onBackPressed() {

		// The first back press only closes the options panel and makes the number list clickable
		// again; the next one leaves the screen.
		if (optionsLayout.getVisibility() == View.VISIBLE) {
			optionsLayout.setVisibility(View.GONE);
			phoneNumberList.setClickable(true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {

		// Drops every non-digit character, including a leading '+', e.g. "+1 (555) 010-0199"
		// becomes "15550100199".
		phoneNumber = phoneNumber.replaceAll("\\D", "");
		switch (view.getId()) {
		case R.id.call_button:
			sendDialerIntent("startcall", phoneNumber);
			finish();
			Log.d("Call", phoneNumber);
			break;
		case R.id.sms_button:
			sendDialerIntent("startsms", phoneNumber);
			finish();
			Log.d("Call", phoneNumber);
			break;
		case R.id.ims_button:
			sendDialerIntent("startims", phoneNumber);
			finish();
			Log.d("Call", phoneNumber);
			break;
		}
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
	    super.onCreate( savedInstanceState );
	 
	    setContentView(R.layout.phonebook_show_details);
	    
	    handler=new Handler(getMainLooper());
	    contactName=getIntent().getStringExtra("name");
	    contactId = getIntent().getLongExtra("_id",-1);
	    lookupKey = getIntent().getStringExtra("lookup");
	    optionsLayout = (LinearLayout)findViewById(R.id.show_options_layout);
	    callButton = (ImageButton)optionsLayout.findViewById(R.id.call_button);
	    callButton.setOnClickListener(this);
	    smsButton = (ImageButton)optionsLayout.findViewById(R.id.sms_button);
	    smsButton.setOnClickListener(this);
	    imsButton = (ImageButton)optionsLayout.findViewById(R.id.ims_button);
	    imsButton.setOnClickListener(this);
	    optionsLayout.setVisibility(View.GONE);
		detailsLayout = (LinearLayout)findViewById(R.id.show_details);
		// Paired with the unregister in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		
		favButton = (ImageButton) findViewById(R.id.fav);
		favButton.setOnClickListener(new ActivityFavouriteListener(this));
		refreshFavouriteButton();
	    
		ArrayList phoneNumbers=ContactHelper.getPhoneNumbers(this,contactId+"");
		Display display=getWindowManager().getDefaultDisplay();
    	Point size=new Point();
		// Display.getSize exists from API 13; older devices fall back to getWidth and getHeight.
		if(android.os.Build.VERSION.SDK_INT >= 13)
		{
        display.getSize(size);
    	screenWidth=size.x;
    	screenHeight=size.y;
		}
		else
		{
			screenWidth=display.getWidth();
	    	screenHeight=display.getHeight();
		}
    	
		gestureDetector=new GestureDetector(this, this);
    	
    	contactImage=(ImageView)findViewById(R.id.contact_image);
    	contactImage.setMinimumHeight((int)dpToPixels(160, this));
    	
    	Uri photoUri = ContactHelper.getPhotoUri(this,contactId);
		// The placeholder image is used when there is no photo URI, when the stream cannot be
		// opened (buf stays null and decoding yields null) or when decoding fails.
		if(photoUri==null)
		{
			photo=BitmapFactory.decodeResource(this.getResources(), R.drawable.pic_phonebook_no_image);
		}
		else
		{
			BufferedInputStream buf =null;
			try {
				buf = new BufferedInputStream(getContentResolver().openInputStream(photoUri));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			photo =  BitmapFactory.decodeStream(buf);
			try {
				if(buf!=null) buf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(photo==null)
	    		photo=BitmapFactory.decodeResource(this.getResources(), R.drawable.pic_phonebook_no_image);
		}
		// Photos are scaled to the screen width by the width ratio, which the height follows. For
		// example, a 240x320 photo on a 480 px screen gets a factor of 2, so the height becomes
		// 640.
		scaledHeight=(screenWidth/photo.getWidth())*photo.getHeight();
		photo=Bitmap.createScaledBitmap(photo, (int)screenWidth, (int)scaledHeight, false);
		// show only a band of about 160dp taken from the middle of the scaled photo
		imageOffset=(int)(((scaledHeight-dpToPixels(160, this))/2));
		// A scaled photo shorter than 160 dp gets a negative offset, which is clamped so the whole
		// photo is shown.
		if(imageOffset<=0)
			imageOffset=0;
		// The band height is the scaled height minus twice the offset, e.g. 640 rows with an
		// offset of 160 keep rows 160 to 479.
		croppedPhoto=Bitmap.createBitmap(photo, 0, imageOffset, photo.getWidth(), photo.getHeight()-(imageOffset*2));
		contactImage.setImageBitmap(croppedPhoto);
		
		TextView displayName=(TextView)findViewById(R.id.display_name);
		phoneNumberList=(ListView)findViewById(R.id.phoneno);
		displayName.setText(contactName);
		phoneNumberList.setAdapter(new PhoneNumberAdapter(this,this,phoneNumbers));
	}
	
	@Override
	protected void onDestroy() 
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onDown(MotionEvent e)
	{
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1,MotionEvent e2,float vX,float vY)
	{
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e)
	{
		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		AppForegroundState.markForeground();
	}
	
	/**
	 * dY is the previous y minus the current y, so it is negative when the finger moves down. Each
	 * such event lowers the offset by 5 dp and widens the band by 10 dp, until less than 5 dp
	 * remains; upward movement changes nothing.
	 */
	@Override
	public boolean onScroll(MotionEvent e1,MotionEvent e2,float dX,float dY)
	{
		scrolled=true;
		int scaledDpi=(int)dpToPixels(5, this);
		if(dY<0)
		{
			if(imageOffset>=scaledDpi)
			{
				imageOffset-=scaledDpi;
				contactImage.setImageBitmap(Bitmap.createBitmap(photo, 0, imageOffset, photo.getWidth(), photo.getHeight()-(imageOffset*2)));
			}
		}
		return true;
	}
	
	@Override
	public void onShowPress(MotionEvent e)
	{
		
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return true;
	}
	
	/**
	 * On release after a scroll, the offset goes back to its initial value and the stored
	 * croppedPhoto is shown again; every event is then passed to the detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		if(me.getAction()==MotionEvent.ACTION_UP)
		{
			Log.d("Debug","on Up");
			if(scrolled)
			{
				scrolled=false;
				imageOffset=(int)(((scaledHeight-dpToPixels(160, this))/2));
				contactImage.setImageBitmap(croppedPhoto);
			}
		}
		return gestureDetector.onTouchEvent(me);
	}
	
	@Override
	protected void onUserLeaveHint() 
	{
		super.onUserLeaveHint();
		AppForegroundState.markBackground();
	}
}

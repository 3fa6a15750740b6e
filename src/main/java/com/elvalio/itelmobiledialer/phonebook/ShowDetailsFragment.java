/*
 * A fragment version of the contact details screen: it fills the name, the number list, the
 * favourite star and a parallax photo, and it can swap in a new contact in place through
 * updateContact. Unlike the activity, the dial actions keep the fragment open and only hide the
 * options panel. updateContact uses views that onCreateView sets, so it works only after
 * onCreateView has run. noArguments and argumentsChanged are static and shared by all instances.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.ParallaxScrollView;
import com.elvalio.itelmobiledialer.util.AppForegroundState;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.util.ArrayList;

/**
 * Fragment form of the details screen. The contact can come from getArguments(), from saved state, or later
 * from updateContact.
 */
public class ShowDetailsFragment extends Fragment implements View.OnClickListener {
	private ImageButton favButton = null;
	private ImageButton editButton = null;
	private String contactName = null;
	/**
	 * Holds -1 when the bundle has no "_id".
	 */
	Long contactId = null;
	String phoneNumber = "";
	LinearLayout optionsLayout = null;
	private ImageButton callButton = null;
	private ImageButton smsButton = null;
	private ImageButton imsButton = null;
	private Bitmap photo = null;
	private ImageView photoView;
	private ListView listView;
	private Handler handler;
	private BroadcastReceiver receiver = new DetailsReceiver(this);
	/**
	 * The bundle of the contact currently shown, saved again in onSaveInstanceState.
	 */
	private Bundle arguments;
	private TextView nameView;
	private View rootView;
	public static boolean noArguments;
	/**
	 * Set to true by updateContact; nothing here sets it back to false.
	 */
	public static boolean argumentsChanged=false;

	ParallaxScrollView scrollView;

	/**
	 * Any exception from the favourite lookup is logged and the star shows as off.
	 */
	final void refreshFavouriteButton() {
	
		boolean isFav = false;
		try {
			isFav = ContactHelper.isFavourite(getActivity(), contactId + "");
		} catch (Exception e) {
			Log.e("ShowDetailsActivity", "Could not load favourite data. cause (" + e.getMessage() + ")");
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
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.phonebook_show_details, container, false);
		Bundle arguments = null;
		
		// A bundle from getArguments() wins over the one saved under "dataKey". With neither, noArguments is
		// set and the contact views stay empty until updateContact runs.
		if(getArguments()!=null)
		{
			arguments=getArguments();
		}
		else if(savedInstanceState!=null)
		{
			arguments = savedInstanceState.getBundle("dataKey");
		}
		if(arguments==null)
		{
			noArguments=true;
		}
		else
		{
			noArguments=false;
			// The bundle is kept so that onSaveInstanceState() can save it again under "dataKey".
			// Without this, a recreated fragment would lose its contact.
			this.arguments=arguments;
			contactName = arguments.getString("name");
			contactId = arguments.getLong("_id", -1);
		}
		handler = new Handler(getActivity().getMainLooper());
		optionsLayout = (LinearLayout) rootView.findViewById(R.id.show_options_layout);
		callButton = (ImageButton) optionsLayout.findViewById(R.id.call_button);
		callButton.setOnClickListener(this);
		smsButton = (ImageButton) optionsLayout.findViewById(R.id.sms_button);
		smsButton.setOnClickListener(this);
		imsButton = (ImageButton) optionsLayout.findViewById(R.id.ims_button);
		imsButton.setOnClickListener(this);
		optionsLayout.setVisibility(View.GONE);
		// Paired with the unregister in onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		nameView=(TextView)rootView.findViewById(R.id.display_name);
		listView=(ListView)rootView.findViewById(R.id.phoneno);
		
		favButton = (ImageButton) rootView.findViewById(R.id.fav);
		editButton = (ImageButton) rootView.findViewById(R.id.edit);
		favButton.setOnClickListener(new FragmentFavouriteListener(this));
		editButton.setOnClickListener(new EditClickListener(this));

		photoView = (ImageView) rootView.findViewById(R.id.contact_image);
		// The photo, star, name and numbers are only filled when a contact bundle was found.
		if(!noArguments)
		{
			scrollView = (ParallaxScrollView) rootView.findViewById(R.id.scrollView);
			loadPhoto();
		}

		if(!noArguments)
		{
			refreshFavouriteButton();

			ArrayList phoneNumbers = ContactHelper.getPhoneNumbers(getActivity(), contactId + "");
			nameView.setText(contactName);
			listView.setAdapter(new FragmentPhoneNumberAdapter(this,getActivity(), phoneNumbers));
		}
		return rootView;
	}
	
	/**
	 * Looks up the ParallaxScrollView lazily, because onCreateView skips it when there is no
	 * contact, and hands it the photo view on each load.
	 */
	private void loadPhoto()
	{
		if (Build.VERSION.SDK_INT > 14){
			photo = ContactHelper.getContactPhoto(getActivity(), contactId);
        } else {
        	photo = ContactHelper.getContactPhoto(getActivity(), contactId);
        }
		
		// When no photo is found, the placeholder replaces whatever the view showed before.
		if(photo!=null)
		{
			photoView.setImageBitmap(photo);
		}
		else
			photoView.setImageResource(R.drawable.pic_phonebook_no_image);
		if(scrollView==null)
			scrollView = (ParallaxScrollView) rootView.findViewById(R.id.scrollView);
		scrollView.setParallaxImage(photoView);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Nothing is saved when no contact was ever shown.
		if(arguments!=null)
			outState.putBundle("dataKey", arguments);
	}
	
	@Override
	public final void onStart() {
		super.onStart();
	}
	
	/**
	 * Replaces the shown contact and refreshes the star, the number list and then the photo; a
	 * bundle without "_id" gives -1.
	 */
	public final void updateContact(Bundle arguments)
	{
		ShowDetailsFragment.argumentsChanged=true;
		this.arguments=arguments;
		contactName=arguments.getString("name"); 
		contactId=arguments.getLong("_id", -1);
		refreshFavouriteButton();
		ArrayList phoneNumbers = ContactHelper.getPhoneNumbers(getActivity(), contactId + "");
		nameView.setText(contactName);
		listView.setAdapter(new FragmentPhoneNumberAdapter(this,getActivity(), phoneNumbers));
		loadPhoto();
	}

	public void onCall(View view) {
	}
	
	
	public void onChat(View view) {
	}

	public void onSMS(View view) {
	}

	
	@Override
	public void onClick(View view) {

		// Keeps only digits, so "+" and separators are dropped before the number is broadcast.
		phoneNumber = phoneNumber.replaceAll("\\D", "");
		switch (view.getId()) {
		case R.id.call_button:
			sendDialerIntent("startcall", phoneNumber);
			Log.d("Call", phoneNumber);
			break;
		case R.id.sms_button:
			sendDialerIntent("startsms", phoneNumber);
			Log.d("Call", phoneNumber);
			break;
		case R.id.ims_button:
			sendDialerIntent("startims", phoneNumber);
			Log.d("Call", phoneNumber);
			break;
		}
		// The panel is hidden after any click, including one on a view whose id matches no case.
		optionsLayout.setVisibility(View.GONE);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		// Marks the app as in the foreground whenever this fragment resumes.
		AppForegroundState.markForeground();
	}
	
	@Override
	public final void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		super.onDestroy();
	}
}

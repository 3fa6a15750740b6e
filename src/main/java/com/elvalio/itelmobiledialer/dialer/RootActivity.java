package com.elvalio.itelmobiledialer.dialer;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.OutgoingVideoCallerAcitivity;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/**
 * Launcher and hub: a row of four tab buttons over the shown tab's window. The tabs stay started;
 * switching pauses the one left. It takes the screens' commands to the engine for its lifetime.
 */
public class RootActivity extends ActivityGroup implements View.OnClickListener {

	/** call mode of a call placed through the operator's access number */
	static final int CALL_THROUGH = 3;

	static final int[] TAB_IDS = { R.id.tab_dialer, R.id.tab_calllog, R.id.tab_contacts, R.id.tab_messages };
	static final Class[] TABS = { ITelMobileDialerGUI.class, CallLogActivity.class, PhoneBookContainerActivity.class,
			IMSFragmentActivity.class };

	int currentTab;

	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String number;
			if ((number = intent.getStringExtra("startcall")) != null) makeCall(number, 1);
			else if ((number = intent.getStringExtra("startsms")) != null)
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
			else if ((number = intent.getStringExtra("startims")) != null)
				startActivity(new Intent(RootActivity.this, SendMessageActivity.class).putExtra("number", number));
			else if (intent.hasExtra("sendsms")) {
				for (String to : intent.getStringArrayExtra("to1"))
					SmsManager.getDefault().sendTextMessage(to, null, intent.getStringExtra("compose"), null, null);
			} else SIPProvider.getInstance().onGuiCommand(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root);
		for (int id : TAB_IDS)
			findViewById(id).setOnClickListener(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver,
				new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
		showTab(0);
		// after the dialer exists, so its receiver hears the first registration result
		SIPProvider.getInstance().start(this);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
		super.onDestroy();
	}

	final void showTab(int tab) {
		currentTab = tab;
		View page = getLocalActivityManager().startActivity(TABS[tab].getName(), new Intent(this, TABS[tab]))
				.getDecorView();
		ViewGroup content = (ViewGroup) findViewById(R.id.root_content);
		content.removeAllViews();
		content.addView(page);
		for (int i = 0; i < TAB_IDS.length; i++)
			findViewById(TAB_IDS[i]).setAlpha(i == tab ? 1f : .6f);
	}

	final ITelMobileDialerGUI dialer() {
		return (ITelMobileDialerGUI) getLocalActivityManager().getActivity(ITelMobileDialerGUI.class.getName());
	}

	@Override
	public void onClick(View tabButton) {
		for (int i = 0; i < TAB_IDS.length; i++)
			if (TAB_IDS[i] == tabButton.getId()) showTab(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.root_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ITelMobileDialerGUI gui = dialer();
		switch (item.getItemId()) {
		case R.id.menu_invite:
			startActivity(new Intent(this, InviteFriendsActivity.class));
			return true;
		case R.id.menu_money:
			startActivity(new Intent(this, MoneyTransferActivity.class));
			return true;
		case R.id.menu_settings:
			SettingsActivity.open(gui);
			return true;
		case R.id.menu_operator_code:
			gui.showDialog(3);
			return true;
		case R.id.menu_pick_contact:
			showTab(0);
			gui.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 0);
			return true;
		case R.id.menu_exit:
			// the dialer's request 15: an OK result closes the application
			gui.onActivityResult(15, RESULT_OK, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Modes: 1 voice, 15 video, CALL_THROUGH over the phone line to the access number. */
	void makeCall(String number, int mode) {
		if (mode == CALL_THROUGH) {
			startActivity(new Intent(Intent.ACTION_CALL,
					Uri.fromParts("tel", SIPProvider.getInstance().accessNumber + "," + number, null)));
			CallLogDatabase.getInstance(this).addCallLog(number, CALL_THROUGH, System.currentTimeMillis(), 0);
			return;
		}
		SIPProvider.getInstance().makeCall(number, mode);
		startActivity(new Intent(this, mode == 15 ? OutgoingVideoCallerAcitivity.class : CallFrameGUIActivity.class)
				.putExtra("from_dialer", "outgoing").putExtra("number", number));
	}

	void processNumber(String number) {
		onNumberPicked(number);
	}

	String getInfoText() {
		return getString(R.string.info_text, getSharedPreferences("MobileDialer", 0).getString("username", ""),
				SIPProvider.balance);
	}

	void register() {
		SIPProvider.getInstance().register();
	}

	void exitApplication() {
		SIPProvider.getInstance().stop();
		// ActivityGroup.onDestroy destroys every started tab
		finish();
	}

	/** Messaging needs the SIP registration. */
	void setVoipEnabled(boolean enabled) {
		findViewById(R.id.tab_messages).setEnabled(enabled);
	}

	void setMessage(String message) {
		if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	void endCall() {
		SIPProvider.getInstance().endCall();
	}

	/** A number picked in the call log goes to the pad as the dialer's request 2 result. */
	public void onNumberPicked(String number) {
		showTab(0);
		dialer().onActivityResult(2, RESULT_OK, new Intent().putExtra("number", number));
	}

	/** Redraws the shown tab (the messages tab after messages were deleted). */
	public void refresh() {
		showTab(currentTab);
	}

	/** Keys (Back above all) go first to the shown tab's screen, whatever holds the focus. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return getLocalActivityManager().getActivity(TABS[currentTab].getName()).dispatchKeyEvent(event)
				|| super.dispatchKeyEvent(event);
	}

	/** Back in the call log, contacts or messages tab returns to the dial pad. */
	public void handleBackPress() {
		showTab(0);
	}
}

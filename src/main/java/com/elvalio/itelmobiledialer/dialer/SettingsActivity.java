/*
 * Loads the username, password, server host, port and always-ask choice from the "MobileDialer"
 * preferences into the form. On Save it writes them all back in a single commit. open is the entry
 * point: it flags a pending reconnect on the dialer and starts this screen for a result. Either
 * button finishes the screen, but only Save sets a result.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/** Account and call settings (the dialer's request 1). Save answers RESULT_OK, Cancel and back RESULT_CANCELED. */
public class SettingsActivity extends Activity implements View.OnClickListener {

	/**
	 * FIELDS and KEYS are parallel: the view at index i is stored under the key at the same index,
	 * so the two arrays must change together.
	 */
	static final int[] FIELDS = { R.id.username, R.id.password, R.id.server_host };
	static final String[] KEYS = { "username", "password", "server_host" };
	SharedPreferences preferences;

	/** The dialer registers again when it resumes after this screen. */
	static void open(ITelMobileDialerGUI gui) {
		// The flag is set before the screen starts, so a Cancel leads to the new registration just
		// as a Save does.
		ITelMobileDialerGUI.markReconnectPending(gui);
		gui.startActivityForResult(new Intent(gui, SettingsActivity.class), 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// This is the same preferences file that RootActivity reads the username from for its info
		// line.
		preferences = getSharedPreferences("MobileDialer", 0);
		for (int i = 0; i < FIELDS.length; i++)
			field(FIELDS[i]).setText(preferences.getString(KEYS[i], ""));
		// The port is kept as an int and shown as text; it falls back to 5060 when none was saved.
		field(R.id.server_port).setText("" + preferences.getInt("server_port", 5060));
		((RadioGroup) findViewById(R.id.always_ask)).check(preferences.getInt("alwaysask", R.id.always_ask_no));
		findViewById(R.id.settings_save).setOnClickListener(this);
		findViewById(R.id.settings_cancel).setOnClickListener(this);
	}

	final EditText field(int id) {
		return (EditText) findViewById(id);
	}

	@Override
	public void onClick(View button) {
		if (button.getId() == R.id.settings_save) {
			SharedPreferences.Editor editor = preferences.edit();
			for (int i = 0; i < FIELDS.length; i++)
				editor.putString(KEYS[i], field(FIELDS[i]).getText().toString().trim());
			// A port field that is blank or not a number, such as "50a0", saves 5060 instead.
			int port = 5060;
			try {
				port = Integer.parseInt(field(R.id.server_port).getText().toString().trim());
			} catch (NumberFormatException e) {
			}
			// The stored value is the checked radio button's view id, which onCreate checks again
			// on the next opening; when no button is checked, it is -1.
			editor.putInt("server_port", port)
					.putInt("alwaysask", ((RadioGroup) findViewById(R.id.always_ask)).getCheckedRadioButtonId()).commit();
			setResult(RESULT_OK);
		}
		finish();
	}
}

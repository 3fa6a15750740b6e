package com.elvalio.itelmobiledialer.customview;

import android.support.v4.app.LoaderManager;
import android.text.Editable;
import android.text.TextWatcher;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/** Builds the dialer tab; DIALER's StartupTask binds the package-private views. */
public final class ViewSetup
{
	private ViewSetup() {}

	public static void initialize(final ITelMobileDialerGUI gui, LoaderManager unused)
	{
		gui.setContentView(R.layout.dialer_pad);
		gui.numberView = (NumberView) gui.findViewById(R.id.number_view);
		gui.numberView.setOnLongClickListener(gui);
		// the rate and minutes follow the number as it is typed
		gui.numberView.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { gui.updateRates(); }
		});
	}
}

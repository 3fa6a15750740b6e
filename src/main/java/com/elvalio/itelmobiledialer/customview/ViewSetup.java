package com.elvalio.itelmobiledialer.customview;

import android.support.v4.app.LoaderManager;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/** Builds the dialer tab; DIALER's StartupTask binds the package-private views. */
public final class ViewSetup
{
	private ViewSetup() {}

	public static void initialize(ITelMobileDialerGUI gui, LoaderManager unused)
	{
		gui.setContentView(R.layout.dialer_pad);
		gui.numberView = (NumberView) gui.findViewById(R.id.number_view);
		gui.numberView.setOnLongClickListener(gui);
	}
}

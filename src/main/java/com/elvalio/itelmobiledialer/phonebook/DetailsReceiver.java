package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/** Dialer notices on the details pane: the call/SMS/IMS options close. */
final class DetailsReceiver extends BroadcastReceiver {
	final ShowDetailsFragment fragment;

	DetailsReceiver(ShowDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		fragment.optionsLayout.setVisibility(View.GONE);
	}
}

package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** The contact's numbers; a row click picks the number and opens the call/SMS/IMS options. */
class PhoneNumberAdapter extends ArrayAdapter implements View.OnClickListener {
	private final ShowDetailsActivity activity;

	PhoneNumberAdapter(ShowDetailsActivity activity, Context context, ArrayList numbers) {
		super(context, android.R.layout.simple_list_item_1, numbers);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		row = super.getView(position, row, parent);
		row.setOnClickListener(this);
		return row;
	}

	@Override
	public void onClick(View row) {
		// rows stay inert while the options are open (back closes them)
		if (activity.optionsLayout.getVisibility() == View.VISIBLE)
			return;
		activity.phoneNumber = ((TextView) row).getText().toString();
		activity.optionsLayout.setVisibility(View.VISIBLE);
		activity.phoneNumberList.setClickable(false);
	}
}

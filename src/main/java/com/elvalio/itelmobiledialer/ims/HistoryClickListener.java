package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;

/** Opens the conversation of a history row, scrolled to the row's message. */
class HistoryClickListener implements View.OnClickListener {

	final Context context;
	final long logId;
	final String groupId, number;

	HistoryClickListener(ImsHistoryAdapter adapter, long logId, String groupId, String number) {
		this(adapter.fragment.getActivity(), logId, groupId, number);
	}

	HistoryClickListener(Context context, long logId, String groupId, String number) {
		this.context = context;
		this.logId = logId;
		this.groupId = groupId;
		this.number = number;
	}

	@Override
	public final void onClick(View view) {
		Intent intent = new Intent(context, SendMessageActivity.class);
		// The chat takes group mode from "selectednumbers" alone, so a group needs its members.
		if (groupId == null) intent.putExtra("number", number);
		else intent.putExtra("groupid", groupId)
				.putExtra("selectednumbers", CallLogDatabase.getInstance(context).getGroupMembers(groupId));
		ITelMobileDialerGUI.scrollTarget = String.valueOf(logId);
		context.startActivity(intent);
	}
}

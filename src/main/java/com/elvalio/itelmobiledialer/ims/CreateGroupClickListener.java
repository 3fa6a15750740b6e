/*
 * Shared by both history fragments: each constructor sets one of the two fields, and onClick acts
 * on whichever one is set.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/** Opens the people picker (request 1001) to create a group. */
final class CreateGroupClickListener implements View.OnClickListener {

	ImsHistoryFragment fragment;
	ImsHistoryFragment2 groupFragment;

	CreateGroupClickListener(ImsHistoryFragment fragment) {
		this.fragment = fragment;
	}

	CreateGroupClickListener(ImsHistoryFragment2 fragment) {
		groupFragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		// The first fragment opens the picker through its own helper; the group fragment starts
		// IMSPeopleSelectionActivity itself, with showgroupname set to true.
		if (fragment != null) ImsHistoryFragment.openPeopleSelection(fragment);
		else groupFragment.startActivityForResult(new Intent(groupFragment.getActivity(), IMSPeopleSelectionActivity.class)
				.putExtra("showgroupname", true), 1001);
	}
}

/*
 * Shows a group's members in a simple list dialog titled with the group's name. newInstance packs
 * the members into arguments, and onCreateDialog turns each number into a display label.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/** Lists the members of a group under the group's name. */
public class ParticipantsDialogFragment extends DialogFragment {

	/**
	 * The values travel as fragment arguments, so they are available again when the system
	 * re-creates the dialog.
	 */
	public static ParticipantsDialogFragment newInstance(String[] numbers, String groupName, String groupId) {
		ParticipantsDialogFragment dialog = new ParticipantsDialogFragment();
		Bundle args = new Bundle();
		args.putStringArray("numbers", numbers);
		args.putString("groupname", groupName);
		args.putString("groupid", groupId);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] numbers = getArguments().getStringArray("numbers");
		String[] names = new String[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			String name = ContactHelper.getContactName(getActivity(), numbers[i]);
			// A known name is shown as "name (number)". A missing or empty name leaves the bare
			// number.
			names[i] = name == null || name.length() == 0 ? numbers[i] : name + " (" + numbers[i] + ")";
		}
		return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("groupname"))
				.setItems(names, null).setPositiveButton(R.string.ok_button, null).create();
	}
}

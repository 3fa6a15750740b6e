// Stands in for the Android support library v4 (DialogFragment) as this app calls it.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/** A fragment shown as the dialog that onCreateDialog builds; dismissing it removes the fragment. */
public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {
	private Dialog dialog;
	private int backStackId = -1;

	public Dialog onCreateDialog(Bundle b) {
		return new Dialog(getActivity());
	}

	/** Adds this fragment to the given transaction and commits it. */
	public int show(FragmentTransaction transaction, String tag) {
		transaction.add(this, tag);
		return backStackId = transaction.commit();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (dialog == null) {
			dialog = onCreateDialog(null);
			dialog.setOnDismissListener(this);
		}
		dialog.show();
	}

	@Override
	public void onDismiss(DialogInterface d) {
		if (dialog == null || !isAdded()) return;
		dialog = null;
		if (backStackId >= 0) getFragmentManager().popBackStack(backStackId, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		else getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
	}

	@Override
	public void onDestroyView() {
		Dialog d = dialog;
		dialog = null;
		if (d != null) d.dismiss();
		super.onDestroyView();
	}
}

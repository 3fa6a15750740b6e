/*
 * Sets a call-log row's name and number lines from the contact name for its number, taken from the
 * adapter's nameCache or, on a miss, from ContactHelper and then cached, null results included.
 */
package com.elvalio.itelmobiledialer.calllog;

import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

final class AdapterNameTask implements Runnable {
	final String number;
	final CallLogViewHolder holder;
	final CallLogAdapter owner;

	AdapterNameTask(CallLogAdapter adapter, String number, CallLogViewHolder holder) {
		owner = adapter;
		this.number = number;
		this.holder = holder;

	}

	@Override
	public final void run() {
		String name;

		if (!owner.nameCache.containsKey(number)) {
			name = ContactHelper.getContactName(owner.fragment.getActivity(), number);
			owner.nameCache.put(number, name);
		} else
			name = (String) owner.nameCache.get(number);

		// With no usable name, the number moves to the name line and the unknown string fills the
		// number line; a cached empty name is handled the same way.
		if (name == null || name.equals("")) {
			holder.nameText.setText(number);
			holder.numberText.setText(owner.fragment.getString(R.string.unknown));
		} else {
			holder.nameText.setText(name);
			holder.numberText.setText(number);
		}
	}

}

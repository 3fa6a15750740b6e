/*
 * Loads a tab row's contact picture for a number, reading CallLogTabAdapter's photoCache first and
 * asking ContactHelper only on a miss, then shows the bitmap or a placeholder drawable when none
 * exists.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

final class ContactImageTask implements Runnable {
	final String number;
	final CallLogViewHolder holder;
	final CallLogTabAdapter owner;

	ContactImageTask(CallLogTabAdapter adapter, String number, CallLogViewHolder holder) {
		owner = adapter;
		this.number = number;
		this.holder = holder;
	}

	@Override
	public final void run() {
		Bitmap image;

		// A null photo is stored as well, so containsKey stops repeat lookups for numbers without
		// a picture.
		if (!owner.photoCache.containsKey(number)) {
			image = ContactHelper.getContactPhoto(owner.fragment.getActivity(), number);
			owner.photoCache.put(number, image);
		} else
			image = (Bitmap) owner.photoCache.get(number);

		if (image == null)
			holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
		else
			holder.contactImage.setImageBitmap(image);
	}
}

/*
 * Fields only, with no behaviour: the text views, images and checkbox of one contact row.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/** Views of an ims_contact_selection_row. */
final class ContactViewHolder {
	TextView nameView, statusView, notificationView;
	ImageView stateIcon, contactImage;
	CheckBox checkBox;
}

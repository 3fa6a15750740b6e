package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;

/** The phone book host opens a contact's details (bundle: "name", "_id" long, "lookup"). */
public interface DetailsCallback {
	void showDetailsFragment(Bundle bundle);
}

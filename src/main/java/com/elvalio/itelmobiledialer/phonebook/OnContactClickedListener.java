package com.elvalio.itelmobiledialer.phonebook;

/** The fragment holding the phone book pages; told when a tab is selected. */
public interface OnContactClickedListener {
	void onTabSelected(int position);
}

package com.elvalio.itelmobiledialer.data;

/** Presence of one IM subscriber; id is the phone book contact id. */
public class PresenceEntry {
	public int id;
	public String number;
	public int presenceState;
	public String presenceNote;
}

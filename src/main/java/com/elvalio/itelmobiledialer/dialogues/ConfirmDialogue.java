/*
 * Checks the launching intent, turns the number list into a tappable list titled with the first
 * entry, and hands the tapped number back to the caller.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog-styled chooser. "Action" = "PickFromMultipleContactsForText": "ListOfNumbers" holds "PhoneList"
 * [name, number1, ...]; the picked number returns as "NumberPicked" with "Return Action".
 */
public class ConfirmDialogue extends Activity implements AdapterView.OnItemClickListener {

	private String action;
	private ArrayList<String> numbers;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		action = getIntent().getStringExtra("Action");
		Bundle list = getIntent().getBundleExtra("ListOfNumbers");
		// Any other action, or a missing bundle, closes the screen at once with no result set; the
		// caller then receives RESULT_CANCELED.
		if (!"PickFromMultipleContactsForText".equals(action) || list == null) {
			finish();
			return;
		}
		// The list is copied into a new one before its first entry is taken off.
		numbers = new ArrayList<String>((List<String>) list.getSerializable("PhoneList"));
		// Index 0 is the name and becomes the title; for example, [name, 111, 222] shows "name"
		// above the rows 111 and 222.
		setTitle(numbers.remove(0));
		ListView view = new ListView(this);
		view.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, numbers));
		view.setOnItemClickListener(this);
		setContentView(view);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Because the name was removed, position indexes the numbers directly: row 0 returns
		// number1.
		setResult(RESULT_OK, new Intent().putExtra("Return Action", action).putExtra("NumberPicked", numbers.get(position)));
		finish();
	}
}

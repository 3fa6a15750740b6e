/*
 * Lists message history in a ListView from a cursor supplied by loader 0, with a search field, a
 * create-group button and a multi-select delete mode. onCreate starts the loader and registers a
 * local broadcast receiver, which onDestroy removes. onActivityCreated binds ImsHistoryAdapter,
 * and each finished load is swapped into it. Selection mode is switched on by the parent
 * activity's delete button through toggleSelectionMode. The take_action button deletes the chosen
 * numbers and ids through CallLogDatabase, refreshes the root activity and leaves selection mode.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.util.AdapterScrollListener;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class ImsHistoryFragment extends Fragment implements
				LoaderManager.LoaderCallbacks<Cursor>, android.view.View.OnClickListener {
	
	private ViewGroup rootView = null;
	private Handler handler = null;
	Bundle savedState = null;
	EditText searchField;
	String query;
	ListView historyList;
	int firstVisible = 0;
	/**
	 * Incremented in onLoadFinished each time a load reports a count different from the previous
	 * one.
	 */
	int loaderGeneration = 1;
	private final int pageSize = 50;
	/**
	 * onLoadFinished compares it with lastCount; if they differ the list scroll is restored and
	 * another page may follow, if they match loading is treated as finished.
	 */
	int pendingCount = 0;
	private int lastCount = 0;
	int scrollOffset = 0;
	boolean loadDone = false;
	HashMap<String, String> nameCache; HashMap<String, android.graphics.Bitmap> photoCache;
	ArrayList selectedNumbers = null;
	ArrayList selectedIds = null;
	private boolean loadStarted = false;	
	private LinearLayout selectAllHeader;
	CheckBox selectAllBox;
	private AdapterScrollListener scrollListener;
	/**
	 * toggleSelectionMode reads this cursor's count, so it must be non-null before the delete
	 * button is pressed.
	 */
	Cursor cursor = null;	
	CursorAdapter adapter;
	/**
	 * Changed only through toggleSelectionMode and exitSelectionMode, each of which calls
	 * notifyDataSetChanged so rows are redrawn for the new mode.
	 */
	boolean selectionMode = false;

	// Opens the people picker to create a new group
	static void openPeopleSelection(ImsHistoryFragment fragment) {
		Intent intent = new Intent(fragment.getActivity(), IMSPeopleSelectionActivity.class);
		intent.putExtra("showgroupname", true);
		// Started from the fragment, so the result for 1001 comes back to this fragment's
		// onActivityResult and not to the activity's.
		fragment.startActivityForResult(intent, 1001);
	}

	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses searchField's window token, so it needs the view built in onCreateView.
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstance) {		
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_history_layout, null);
		searchField = ((EditText)rootView.findViewById(R.id.searchText));
		searchField.addTextChangedListener(new SearchTextWatcher(this));
		((ImageButton) rootView.findViewById(R.id.create_group_button)).setOnClickListener(new CreateGroupClickListener(this));
		((Button)rootView.findViewById(R.id.take_action)).setOnClickListener(this);
		selectAllHeader = (LinearLayout)rootView.findViewById(R.id.select_all_header);
		selectAllBox = (CheckBox)rootView.findViewById(R.id.edit_option_select_all);
		// The selection lists are created new each time the view is built, so selections do not
		// survive a view rebuild.
		selectedNumbers = new ArrayList();
		selectedIds = new ArrayList();
		return rootView;		
	}
	
	/**
	 * Registered with LocalBroadcastManager for the message intent action, and unregistered in
	 * onDestroy().
	 */
	private BroadcastReceiver messageReceiver = new MessageReceiver(this);
	
	public final void toggleSelectionMode() {
		if (!selectionMode) {
			// An empty history never enters selection mode; the delete icon switches to ic_delete
			// while selecting and back to ic_menu_delete on exit.
			if (cursor.getCount() != 0) {
				selectionMode = true;
				selectAllHeader.setVisibility(View.VISIBLE);
				selectAllBox.setChecked(false);
				getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_delete);
				adapter.notifyDataSetChanged();
			}
		}
		else {
			exitSelectionMode();
		}
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Check which request we're responding to
		if (requestCode == 1001) {
			// Make sure the request was successful
			if (resultCode == Activity.RESULT_OK) {
				String selectedNumbers[];
				ArrayList numList = data.getStringArrayListExtra("selectednumbers");
				String groupName = data.getStringExtra("groupname");
				Log.d("MobileDialer", "Selected numbers " + numList);
				Intent intent = new Intent(getActivity(), SendMessageActivity.class);
				// Unlike the activity's handler, a single picked number also goes through group
				// creation here.
				selectedNumbers = new String[numList.size()];
				selectedNumbers = (String[]) numList.toArray(selectedNumbers);
				intent.putExtra("selectednumbers", selectedNumbers);
				intent.putExtra("groupname", groupName);
				intent.putExtra("create_group", true);
				startActivity(intent);
				// User cancelled the selection
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		// Loader id 0; initLoader reuses an existing loader with that id, for example across a
		// configuration change.
		getLoaderManager().initLoader(0, null, this);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
				new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
    }

	@Override
	public final void onLoaderReset(Loader<Cursor> loader) {
		// The old data is no longer valid; clear it out.
			adapter.swapCursor(null);		
	}

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
		// Example: with pendingCount 100 and lastCount 50, the list returns to
		// firstVisible/scrollOffset, lastCount becomes 100, the generation goes up by one and
		// loadDone stays false.
		if ((pendingCount != lastCount)) {
			historyList.setSelectionFromTop(firstVisible, scrollOffset);
			lastCount = pendingCount;
			++loaderGeneration;
			loadDone = false;
		}
		else {
			loadDone = true;
		}
	}
	
	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new ImsHistoryLoader(this, getActivity());
	}
	
	public final void exitSelectionMode() {		
		// Calling it outside selection mode does nothing, so onResume can call it unconditionally.
		if (selectionMode) {
			selectionMode = false;
			selectAllHeader.setVisibility(View.GONE);
			getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		handler = new Handler();
		historyList = (ListView)rootView.findViewById(R.id.ims_history);
		adapter = new ImsHistoryAdapter(this);
		// The scroll listener wraps the same adapter that the list uses.
		scrollListener = new AdapterScrollListener(adapter);
		historyList.setOnScrollListener(scrollListener);
		historyList.setAdapter(adapter);
		selectAllBox.setOnClickListener(new SelectAllClickListener(this));
	}
	
	@Override
	public final void onClick(View view) {		
		int i,j;
		switch (view.getId()) {
		case R.id.take_action:										
			String selectedNumberList = "";
			// Joins the selections with commas: ["111","222"] gives "111,222"; an empty list gives
			// "".
			for (i = 0; i < selectedNumbers.size(); ++i) {
				if (selectedNumberList.length() == 0) {
					selectedNumberList = selectedNumberList + (String)selectedNumbers.get(i);
				}
				else {
					selectedNumberList = selectedNumberList + "," 
								+ (String)selectedNumbers.get(i);
				}
			}			
			String selectedIDList = "";
			for (j = 0; j < selectedIds.size(); ++j) {
				if (selectedIDList.length() == 0) {
					selectedIDList = selectedIDList + (String)selectedIds.get(j);
				}
				else {
					selectedIDList = selectedIDList + ","  
								+ (String)selectedIds.get(j);
				}
			}
			// With select-all checked, every message is deleted by both number and id, whatever
			// rows are individually selected.
			if (selectAllBox.isChecked()) {
				CallLogDatabase.getInstance(getActivity()).deleteAllMessagesByNumber();
				CallLogDatabase.getInstance(getActivity()).deleteAllMessagesById();
			}
			else {
				CallLogDatabase.getInstance(getActivity()).deleteMessagesByNumbers(selectedNumberList);
				CallLogDatabase.getInstance(getActivity()).deleteMessagesByIds(selectedIDList);
			}				
			((IMSFragmentActivity) getActivity()).notifyRootActivity();
			exitSelectionMode();
			break;		
		}
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		// Returning to the fragment always drops any selection in progress and closes the
		// keyboard.
		exitSelectionMode();
		hideKeyboard();
	}	
	
	@Override
	public final void onPause() {
		super.onPause();
		hideKeyboard();
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Removed through the same LocalBroadcastManager it was registered with in onCreate.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
	}
   
}

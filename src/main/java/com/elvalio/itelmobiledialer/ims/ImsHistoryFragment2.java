/*
 * Shows the paged IMS message history list with a search box, group creation and a selection mode
 * for deleting conversations. A loader with id 0, started in onCreate, supplies the cursor that
 * HistoryCursorAdapter binds. The adapter restarts that loader each time the last loaded row is
 * shown. onLoadFinished then uses loadedCount, previousCount and the saved scroll position to
 * advance a page or mark the end. Selection mode ends on resume and after the take_action button
 * deletes the selected conversations.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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

public final class ImsHistoryFragment2 extends Fragment
implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener
{

	private ViewGroup rootView = null;
	EditText searchText;
	String searchQuery;
	ListView historyList;
	private AdapterScrollListener scrollListener;
	private Handler handler = null;
	Bundle savedState = null;
	/**
	 * Written by the adapter on each bind and used, with scrollOffset, to restore the list after a
	 * load.
	 */
	int scrollPosition = 0;
	/**
	 * Starts at 1 and rises once for each load that changes loadedCount.
	 */
	int pageIndex = 1;
	private final int pageSize = 50;
	/**
	 * This class only reads this value. A load counts as a new page when loadedCount differs from
	 * previousCount.
	 */
	int loadedCount = 0;
	private int previousCount = 0;
	int scrollOffset = 0;
	/**
	 * True after a load that added no rows, and while it is true the adapter stops asking for
	 * more.
	 */
	boolean reachedEnd = false;
	ArrayList selectedIds = null;
	CursorAdapter adapter;
	private boolean isLoading = false;
	CheckBox selectAllCheckBox;
	private LinearLayout selectAllHeader;
	Cursor cursor = null;
	boolean selectionMode = false;

	public ImsHistoryFragment2()
	{
	}

	private void hideKeyboard()
	{
		// This is the same string as Context.INPUT_METHOD_SERVICE.
		InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService("input_method");
		mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = (ViewGroup)inflater.inflate(R.layout.ims_history_layout, null);
		searchText = (EditText)rootView.findViewById(R.id.searchText);
		searchText.addTextChangedListener(new SearchTextWatcher(this));
		((ImageButton)rootView.findViewById(R.id.create_group_button)).setOnClickListener(new CreateGroupClickListener(this));
		((Button)rootView.findViewById(R.id.take_action)).setOnClickListener(this);
		selectAllHeader = (LinearLayout)rootView.findViewById(R.id.select_all_header);
		selectAllCheckBox = (CheckBox)rootView.findViewById(R.id.edit_option_select_all);
		selectedIds = new ArrayList();
		return rootView;
	}

	public final void toggleSelectionMode()
	{
		if(!selectionMode)
		{
			// Selection mode is entered only when the cursor has at least one row; with an empty
			// list the call does nothing.
			if(cursor.getCount() != 0)
			{
				selectionMode = true;
				selectAllHeader.setVisibility(View.VISIBLE);
				selectAllCheckBox.setChecked(false);
				getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_delete);
				adapter.notifyDataSetChanged();
			}
		} else
		{
			exitSelectionMode();
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// For request 1001, OK forwards the chosen numbers and group name to SendMessageActivity
		// with create_group set, cancel shows a toast, and other request codes are ignored.
		if(requestCode == 1001)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				ArrayList selectedNumbers = data.getStringArrayListExtra("selectednumbers");
				String groupName = data.getStringExtra("groupname");
				Log.d("MobileDialer", (new StringBuilder("Selected numbers ")).append(selectedNumbers).toString());
				Intent intent = new Intent(getActivity(), SendMessageActivity.class);
				// The returned list is passed on as a String array extra.
				intent.putExtra("selectednumbers", (String[])selectedNumbers.toArray(new String[selectedNumbers.size()]));
				intent.putExtra("groupname", groupName);
				intent.putExtra("create_group", true);
				startActivity(intent);
			} else
			if(resultCode == Activity.RESULT_CANCELED)
			{
				Toast.makeText(getActivity(), R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		// Loader id 0 is the same one the adapter restarts for paging.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public final void onLoaderReset(Loader<Cursor> loader)
	{
		adapter.swapCursor(null);
	}

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor loadedCursor)
	{
		adapter.swapCursor(loadedCursor);
		// a further page was loaded: restore the list position
		if(loadedCount != previousCount)
		{
			// Restores the row and pixel offset the adapter recorded during its last bind.
			historyList.setSelectionFromTop(scrollPosition, scrollOffset);
			previousCount = loadedCount;
			pageIndex++;
			reachedEnd = false;
		} else
		{
			// No new rows arrived since the last load, so paging stops until a later load changes
			// loadedCount.
			reachedEnd = true;
		}
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return new HistoryCursorLoader(this, getActivity());
	}

	public final void exitSelectionMode()
	{
		if(selectionMode)
		{
			selectionMode = false;
			selectAllHeader.setVisibility(View.GONE);
			// Restores the normal delete icon that toggleSelectionMode swapped out.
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
		adapter = new HistoryCursorAdapter(this);
		scrollListener = new AdapterScrollListener(adapter);
		historyList.setOnScrollListener(scrollListener);
		historyList.setAdapter(adapter);
		selectAllCheckBox.setOnClickListener(new SelectAllCheckListener(this));
	}

	@Override
	public final void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.take_action:
			String selectedGroupIds = "";
			// Joins the selected ids with commas, so g1 and g2 give g1,g2; an empty selection
			// gives an empty string.
			for(int i = 0; i < selectedIds.size(); i++)
			{
				if(selectedGroupIds.length() == 0)
				{
					selectedGroupIds = selectedGroupIds + (String)selectedIds.get(i);
				} else
				{
					selectedGroupIds = selectedGroupIds + "," + (String)selectedIds.get(i);
				}
			}
			// With select-all checked, every IMS log is deleted whatever selectedIds holds.
			if(selectAllCheckBox.isChecked())
			{
				CallLogDatabase.getInstance(getActivity()).deleteAllImsLogs();
			} else
			{
				CallLogDatabase.getInstance(getActivity()).deleteMessagesByIds(selectedGroupIds);
			}
			((IMSFragmentActivity)getActivity()).notifyRootActivity();
			exitSelectionMode();
			break;

		default:
			break;
		}
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		// Any unfinished selection is dropped whenever this screen resumes.
		exitSelectionMode();
		hideKeyboard();
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		hideKeyboard();
	}

}

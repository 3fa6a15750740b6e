/*
 * Lists one call type of the log in a paged ListView, using CallLogTabAdapter and
 * CallLogTabCursorLoader. onCreateView builds the layout, select-all box and delete button, and
 * onActivityCreated then reads rootView to set up the handler, adapter and context menu before
 * posting CallLogTabInitTask. Each finished load swaps its cursor into the adapter and compares
 * rowCount with the previous total to restore scroll or mark the data unchanged. In edit mode,
 * take_action deletes the checked ids, or with select-all every log of this fragment's type.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.util.ArrayList;

public final class CallLogTabFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener {

	/**
	 * A static separate from CallLogFragment's, shared by all tab instances and overwritten by the
	 * last one created.
	 */
	static Bundle savedState;
	CallLogTabAdapter adapter;
	CheckBox selectAllBox;
	private LinearLayout selectAllHeader;
	ListView listView = null;
	Handler handler = null;
	/**
	 * savedPosition and savedTop hold the scroll spot restored after a load; loadCount rises once
	 * for each load that changed rowCount.
	 */
	int savedPosition = 0, loadCount = 1;
	private final int pageSize = 50;
	/**
	 * Row total checked against lastRowCount in onLoadFinished to decide between restoring scroll
	 * and marking the data unchanged.
	 */
	int rowCount = 0;
	private int lastRowCount = 0;
	int savedTop = 0;
	/**
	 * True when the last load left rowCount unchanged.
	 */
	boolean dataUnchanged = false;
	/**
	 * Checked row ids, joined for deletion in onClick; null until onCreateView runs.
	 */
	ArrayList selectedIds = null;
	private boolean isLoaded = false;
	/**
	 * Its count gates edit mode; onLoadFinished's parameter of the same name shadows it, so that
	 * method does not assign it.
	 */
	Cursor cursor = null;
	boolean editMode = false;
	/** call type this page lists: 2 missed, 1 received */
	int type = 2;
	private ViewGroup rootView = null;

	/** Forwards a number picked from the log to the hosting root activity. */
	static void pickNumber(CallLogTabFragment fragment, String number) {
		((RootActivity) fragment.getActivity().getParent()).onNumberPicked(number);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		savedState = savedInstanceState;
		rootView = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);

		((Button) rootView.findViewById(R.id.take_action))
				.setOnClickListener(this);

		selectAllHeader = (LinearLayout) rootView
				.findViewById(R.id.select_all_header);
		selectAllBox = (CheckBox) rootView
				.findViewById(R.id.edit_option_select_all);

		selectAllBox.setOnClickListener(new CallLogTabSelectAllListener(this));

		selectedIds = new ArrayList();
		return rootView;
	}

	public final void toggleEditMode() {
		if (!editMode) {
			// An empty list never enters edit mode, so the checkboxes and delete header stay
			// hidden.
			if (cursor.getCount() != 0) {
				editMode = true;
				selectAllHeader.setVisibility(View.VISIBLE);
				selectAllBox.setChecked(false);
				getActivity().findViewById(R.id.delete_call_log)
						.setBackgroundResource(android.R.drawable.ic_delete);
				adapter.notifyDataSetChanged();
			}
		} else
			exitEditMode();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.delete_item:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			if (info != null)
				CallLogDatabase.getInstance(getActivity()).deleteCallLogs("" + info.id);
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader id and args are unused; the loader gets this fragment to build its query.
		return new CallLogTabCursorLoader(this, getActivity());
	}

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
		adapter.swapCursor(cursor);

		// Example: 50 rows after an earlier 0 restores scroll, sets lastRowCount to 50 and
		// loadCount to 2; a repeat load of 50 only sets dataUnchanged.
		if (rowCount != lastRowCount) {
			listView.setSelectionFromTop(savedPosition, savedTop);
			lastRowCount = rowCount;
			loadCount++;
			dataUnchanged = false;
		} else
			dataUnchanged = true;
	}

	@Override
	public final void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * Does nothing unless in edit mode, so it can be called from onResume and page changes.
	 */
	public final void exitEditMode() {
		if (editMode) {
			editMode = false;
			selectAllHeader.setVisibility(View.GONE);
			getActivity().findViewById(R.id.delete_call_log)
					.setBackgroundResource(android.R.drawable.ic_menu_delete);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		savedState = savedInstanceState;
		handler = new Handler();
		listView = (ListView) rootView.findViewById(R.id.list_call_logs);
		adapter = new CallLogTabAdapter(this);
		listView.setAdapter(adapter);
		registerForContextMenu(listView);

		// Posted so it runs once this callback has returned and the adapter is in place.
		handler.post(new CallLogTabInitTask(this));
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {

		case R.id.take_action:

			// Ids joined by commas, so [3, 7] becomes "3,7".
			String selectedRecordIds = "";
			for (int i = 0; i < selectedIds.size(); i++) {
				if (selectedRecordIds.length() == 0)
					selectedRecordIds = selectedRecordIds + selectedIds.get(i);
				else
					selectedRecordIds = selectedRecordIds + "," + selectedIds.get(i);
			}
			// With select-all checked, only logs of this fragment's type are deleted, not the
			// whole log.
			if (selectAllBox.isChecked())
				CallLogDatabase.getInstance(getActivity()).deleteAllTabCallLogs(type);
			else
				CallLogDatabase.getInstance(getActivity()).deleteCallLogs(selectedRecordIds);

			selectAllHeader.setVisibility(View.GONE);
			selectAllBox.setChecked(false);
			adapter.notifyDataSetChanged();
			exitEditMode();

			break;

		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		getActivity().getMenuInflater().inflate(R.menu.context_menu_edit_options, menu);
	}

	@Override
	public final void onResume() {
		super.onResume();
		exitEditMode();
	}}

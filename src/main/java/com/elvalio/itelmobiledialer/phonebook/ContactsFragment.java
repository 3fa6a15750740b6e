/*
 * Shows the device's contacts that have a phone number and a non-empty display name, sorted by
 * localized name, narrowed by the search field and navigable through a side letter index. Two
 * loaders feed it: loader 0 queries the Contacts provider and hands its cursor to the adapter and
 * section index, while loader 1 turns each row into a PresenceEntry kept in contactsById and
 * refreshes the adapter. onCreate starts both loaders, but the views and adapter they update are
 * only wired in onActivityCreated. When a details fragment is in the activity's layout, the list
 * becomes single-choice and the checked row survives recreation through the saved state.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.FragmentActivity;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.data.PresenceEntry;
import com.elvalio.itelmobiledialer.util.AdapterScrollListener;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private View rootView = null;
	/**
	 * Set from the search field each time loader 0 is created; null or empty selects the
	 * unfiltered contacts URI.
	 */
	String searchQuery;
	
	ListView listView = null;
	/**
	 * Static, so shared by every instance; the code shown only ever sets it to true.
	 */
	static public boolean dataLoaded = true;
	ContactsAdapter adapter;
	AdapterScrollListener scrollListener;

	static Context appContext;
	TextView scrollText = null;
	/**
	 * Static touch coordinates; scrollToSideIndex reads lastTouchY as the offset of the touch
	 * within sideIndex.
	 */
	static float lastTouchX;
	static float lastTouchY;
	static float downTouchX;
	static float downTouchY;

	CustomLinearLayout sideIndex = null;
	GestureDetector gestureDetector;
	private RelativeLayout mainWindow = null;
	private ViewTreeObserver treeObserver = null;
	EditText searchText = null;
	private ImageButton addContactButton = null;
	DetailsCallback contactSelectedListener;
	/**
	 * Static, so setListShown compares against the last state set by any instance, not just this
	 * one.
	 */
	private static boolean listShown=false;
	View emptyView=null;

	OnContactClickedListener contactClickedListener;
	
	private Handler handler = null;
	Bundle savedState;

	/**
	 * Rebuilt on each contacts load; each entry is an Object[] whose element 0 is the label posted
	 * to ScrollToSectionRunnable and whose element 1 parses to a list position.
	 */
	private ArrayList sectionIndex = null;

	private boolean firstLoad=true;

	/**
	 * Maps contact id to its PresenceEntry from loader 1; writes are made while holding the map's
	 * own lock.
	 */
	HashMap contactsById=null;

	private String[] projection;

	/**
	 * Uses searchText's window token, so it needs onActivityCreated to have run first.
	 */
	private void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		appContext = inflater.getContext().getApplicationContext();
		rootView = inflater.inflate(R.layout.phonebook_contacts, container, false);
		
		return rootView;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		try
		{
			contactSelectedListener=(DetailsCallback) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString()+" must implement OnContactSelectedListener");
		}
	}
	
	
	@Override
	public final void onCreate(Bundle b)
	{
		super.onCreate(b);
		// Kept so onLoadFinished can restore the checked row after the cursor arrives.
		savedState=b;
		if(b!=null)
		{
			// The key spelling "fisrtLoad" must match the one written in onSaveInstanceState().
			firstLoad=b.getBoolean("fisrtLoad");
		}
		getLoaderManager().initLoader(0, null, this);
		// The map is created before loader 1 starts because every result of that loader is put
		// into it.
		contactsById = new HashMap<Long,PresenceEntry>();
		getLoaderManager().initLoader(1, null, this);
	}

	/**
	 * Maps lastTouchY to an index entry by dividing sideIndex's height evenly among the entries,
	 * e.g. height 520 with 26 entries gives 20 px each, so a touch at y=105 picks entry 5. It then
	 * shows scrollText, posts the entry's label and selects the entry's list position. It does
	 * nothing before the first contacts load.
	 */
	public void scrollToSideIndex() {
		if (sectionIndex != null && sectionIndex.size() > 0) {
			int itemPosition, parsedIndex = 0;

			double itemHeight = (double) sideIndex.getHeight() / (double) sectionIndex.size();
			// intValue truncates toward zero, so y=-10 gives 0 and y=-30 gives -1, which the check
			// below clamps to 0.
			itemPosition = new Double(lastTouchY / itemHeight).intValue();
			if (itemPosition >= sectionIndex.size()) {
				itemPosition = sectionIndex.size() - 1;
				Log.d("itemPosition converted", String.valueOf(itemPosition));
			}
			if (itemPosition < 0) {
				Log.d("itemPosition converted", "0");
				itemPosition = 0;
			}
			Log.d("Index Item Position", String.valueOf(itemPosition));
			Object[] textIndex = (Object[]) sectionIndex.get(itemPosition);
			scrollText.setVisibility(View.VISIBLE);

			handler.post(new ScrollToSectionRunnable(ContactsFragment.this,(String) textIndex[0]));
			// Integer.parseInt throws NumberFormatException if element 1 is not integer text; a
			// negative position is raised to 0.
			parsedIndex = Integer.parseInt(textIndex[1].toString());
			if (parsedIndex < 0)
				parsedIndex = 0;
			getListView().setSelection(parsedIndex);
		}
	}

	@Override
	public final void onLoaderReset(Loader<Cursor> loader) {
		// Loader 0 only detaches the cursor from the adapter; any other loader id empties the
		// presence map.
		if(loader.getId()==0)adapter.swapCursor(null);
		else
		contactsById.clear();
	}

	@Override
	public final  void onLoadFinished(Loader<Cursor> loader, Cursor data) 
	{
		if(loader.getId()==0)
		{
			adapter.swapCursor(data);
			// Runs only when a details fragment is in the layout, so that the contact it shows
			// stays marked in the list.
			if(((FragmentActivity) getActivity()).getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment)!=null)
			{
				// isBeforeFirst holds while the new cursor has not been moved, i.e. before
				// anything has read from it.
				if(data!=null && data.isBeforeFirst())
				{
					if(firstLoad)
					{
						firstLoad=false;
					}
					if(listView.getCheckedItemPosition()==-1 && savedState!=null)
					{
						// Restores the row only if nothing is checked yet; Bundle.getInt gives 0
						// when "selectedItem" was not saved.
						listView.setItemChecked(savedState.getInt("selectedItem"), true);
					}
				}
			}
			dataLoaded = true;
			if (data != null) {
				// Built from DISPLAY_NAME of the current, possibly filtered, cursor, so the side
				// index always matches the rows on screen.
				sectionIndex = CustomLinearLayout.buildSectionIndex(data, Contacts.DISPLAY_NAME);
				sideIndex.setSectionIndex(sectionIndex);
				this.scrollText.setVisibility(TextView.GONE);
			}
		}
		else if(data!=null && data.moveToFirst())
		{
			PresenceEntry pEntry;
			do
			{
				pEntry=new PresenceEntry();
				pEntry.id = data.getInt( data.getColumnIndex("_id" ) );
				pEntry.number = data.getString(data.getColumnIndex("number"));
				pEntry.presenceState=data.getInt(data.getColumnIndex("presencestate"));
				pEntry.presenceNote=data.getString(data.getColumnIndex("presencenote"));
				synchronized (contactsById)
				{
					contactsById.put((long) pEntry.id,pEntry);
				}
			}while(data.moveToNext());
			// The adapter is refreshed so its rows show the new presence data.
			if(adapter!=null)adapter.notifyDataSetChanged();
		}
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if(id==0)
		{
			
			projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY, Contacts.PHOTO_ID};
			Uri baseUri;
			// The query is read from the field whenever loader 0 is created, so a newly created
			// loader reflects the current text.
			if(searchText != null)
			{
				searchQuery = searchText.getText().toString();
			}
			if(searchQuery == null || searchQuery.equals(""))
			{
				baseUri = ContactsContract.Contacts.CONTENT_URI;
			}
			else
			{
				// Uri.encode escapes the query as one path segment, e.g. "Ann B" becomes
				// "Ann%20B".
				baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
			}
			
			// Keeps only rows with a non-null, non-empty name and a phone number, ordered by the
			// device locale's collation.
			return new CursorLoader(getActivity(), baseUri, projection, "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND (" + Contacts.HAS_PHONE_NUMBER + "=1) AND (" + Contacts.DISPLAY_NAME + " != '' ))", null,
					Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		}
		else
		return new ContactsLoader(this, getActivity());
	}

	/**
	 * Does nothing if the requested state equals the stored one; otherwise it optionally
	 * cross-fades. A hidden list is made INVISIBLE, so it keeps its place in the layout.
	 */
	private void setListShown(boolean listShown,boolean animate)
	{
		if(this.listShown==listShown)return;
		this.listShown=listShown;
		if(listShown)
		{
			if(animate)
			{
				emptyView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				listView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			}
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		else
		{
			if(animate)
			{
				emptyView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				listView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			}
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public final void setListShownNoAnimation(boolean shown) {
		setListShown(shown,false);
	}

	@Override
	public final void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
		savedState=b;
		// The adapter has to exist before AdapterScrollListener, which is built around it further
		// down.
		adapter = new ContactsAdapter(this);
		setListAdapter(adapter);
		dataLoaded = true;
		handler = new Handler();
		mainWindow = (RelativeLayout) rootView.findViewById(R.id.main_window);
		searchText = (EditText) rootView.findViewById(R.id.searchText);
		searchText.addTextChangedListener(new SearchTextWatcher(this));
		addContactButton = (ImageButton) rootView.findViewById(R.id.add_contact);
		addContactButton.requestFocus();
		addContactButton.setOnClickListener(new AddContactClickListener(this));
		scrollText = (TextView) rootView.findViewById(R.id.scroll_text);
		scrollText.setVisibility(TextView.INVISIBLE);

		treeObserver = mainWindow.getViewTreeObserver();
		treeObserver.addOnPreDrawListener(new PreDrawListener(this));
		listView = (ListView) rootView.findViewById(android.R.id.list);
		emptyView = rootView.findViewById(android.R.id.empty);
		scrollListener = new AdapterScrollListener(adapter);
		listView.setOnScrollListener(scrollListener);
		sideIndex = (CustomLinearLayout) rootView.findViewById(R.id.side_index);
		// The gesture detector uses the static application context set in onCreateView, so
		// onCreateView must already have run.
		gestureDetector = new GestureDetector(appContext, new SideGestureListener(this));
		sideIndex.setOnTouchListener(new SideIndexTouchListener(this));
		new GestureDetector(appContext, new ContactsGestureListener(this));
	}

	@Override
	public final void setListShown(boolean shown) {
		setListShown(shown,true);
	}

	@Override
	public final void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("fisrtLoad", firstLoad);
		// The checked row is saved only in the two-pane layout, matching the restore in
		// onLoadFinished.
		if(((FragmentActivity) getActivity()).getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment)!=null)
		savedInstanceState.putInt("selectedItem",listView.getCheckedItemPosition());
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		// Single-choice mode lets the checked row show which contact the details pane displays.
		if(((FragmentActivity) getActivity()).getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment)!=null)
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		try
		{
			// The parent fragment must implement OnContactClickedListener.
			contactClickedListener=(OnContactClickedListener) getParentFragment();
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(getParentFragment().toString() + " must implement OnContactClickedListener");
		}
	}
	

	@Override
	public final void onResume() {
		super.onResume();
		dataLoaded = true;
		// Moves focus to the main window and hides the scroll label and keyboard whenever the
		// fragment returns.
		mainWindow.requestFocus();
		scrollText.setVisibility(TextView.INVISIBLE);
		hideKeyboard();
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		scrollText.setVisibility(TextView.INVISIBLE);
		hideKeyboard();
	}
	
	
	/**
	 * Unchecks whatever row is checked; with none checked the position passed is -1.
	 */
	public final void clearSelection()
	{
		listView.setItemChecked(listView.getCheckedItemPosition(),false);
	}
}

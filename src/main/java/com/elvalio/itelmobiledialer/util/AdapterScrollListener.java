package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/** Rebinds the visible rows once a fling comes to rest (rows look up contacts while bound). */
public class AdapterScrollListener implements AbsListView.OnScrollListener {

	private final BaseAdapter adapter;
	private int state = SCROLL_STATE_IDLE;

	public AdapterScrollListener(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && state == SCROLL_STATE_FLING) adapter.notifyDataSetChanged();
		state = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}

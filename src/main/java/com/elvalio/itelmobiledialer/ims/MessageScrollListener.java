package com.elvalio.itelmobiledialer.ims;

import android.widget.AbsListView;

/** Loads the next 50 older messages when the top of a full page is reached; pauses thumbnails during a fling. */
final class MessageScrollListener implements AbsListView.OnScrollListener {

	final SendMessageActivity activity;

	MessageScrollListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	private boolean scrolling;

	@Override
	public final void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
		// Only when the user scrolls up to the top; a short page means everything is loaded.
		if (scrolling && firstVisible == 0 && activity.loaderFinishedFlag && totalCount >= 50 * activity.loadCounter) {
			activity.loadCounter++;
			activity.getSupportLoaderManager().restartLoader(0, null, activity);
		}
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int state) {
		scrolling = state != SCROLL_STATE_IDLE;
		activity.imageLoader.setPauseWork(state == SCROLL_STATE_FLING);
	}
}

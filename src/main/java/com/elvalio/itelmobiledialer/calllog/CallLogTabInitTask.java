/*
 * Starts the tab fragment's loader 0 with the fragment itself as the callbacks; a loader already
 * under id 0 is reused.
 */
package com.elvalio.itelmobiledialer.calllog;

final class CallLogTabInitTask implements Runnable {
	final CallLogTabFragment fragment;

	CallLogTabInitTask(CallLogTabFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.getLoaderManager().initLoader(0, null, fragment);
	}
}

package com.elvalio.itelmobiledialer.calllog;

/** Starts the fragment's loader 0 once its list and adapter exist. */
final class CallLogInitTask implements Runnable {
	final CallLogFragment fragment;

	CallLogInitTask(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.getLoaderManager().initLoader(0, null, fragment);
	}
}

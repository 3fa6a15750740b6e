package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

/** Not consumed, so the long press opens the list's context menu (delete one log). */
final class CallLogItemLongClickListener implements View.OnLongClickListener {

	CallLogItemLongClickListener(Object adapter) {
	}

	@Override
	public final boolean onLongClick(View view) {
		return false;
	}
}

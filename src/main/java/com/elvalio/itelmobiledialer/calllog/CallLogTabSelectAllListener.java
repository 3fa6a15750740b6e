/*
 * Select-all handler for a CallLogTabFragment: it reuses CallLogSelectAllListener.selectAll with
 * that fragment's selection, cursor and adapter.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;
import android.widget.CheckBox;

final class CallLogTabSelectAllListener implements View.OnClickListener {
	final CallLogTabFragment fragment;

	CallLogTabSelectAllListener(CallLogTabFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		CallLogSelectAllListener.selectAll((CheckBox) view, fragment.selectedIds, fragment.cursor, fragment.adapter);
	}
}

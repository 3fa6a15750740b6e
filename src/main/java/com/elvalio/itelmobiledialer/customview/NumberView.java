package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/** Dial-string field: visible cursor, no soft keyboard; digits come from the pad and the activity's onKeyDown. */
public class NumberView extends EditText
{
	public NumberView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setShowSoftInputOnFocus(false);
		setCursorVisible(true);
	}

	/** Deletes the selection, else the character before the cursor. */
	public void backspace()
	{
		Editable text = getText();
		int start = Math.min(getSelectionStart(), getSelectionEnd()), end = Math.max(getSelectionStart(), getSelectionEnd());
		if (start != end)
			text.delete(start, end);
		else if (start > 0)
			text.delete(start - 1, start);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Dial keys and DEL are left to the activity (tones, length limit).
		if (event.getNumber() != 0 || keyCode == KeyEvent.KEYCODE_DEL)
			return false;
		return super.onKeyDown(keyCode, event);
	}
}

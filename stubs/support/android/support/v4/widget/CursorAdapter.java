// Stands in for the Android support library v4 (CursorAdapter) as this app calls it.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;

/** A framework CursorAdapter; with no auto-requery it leaves content changes to its loader. */
public abstract class CursorAdapter extends android.widget.CursorAdapter {

	public CursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery ? FLAG_AUTO_REQUERY : 0);
	}
}

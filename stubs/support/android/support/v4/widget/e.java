// Stands in for the Android support library v4 (CursorAdapter, obfuscated name) as this app calls it.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

/** A framework CursorAdapter that starts without a cursor; its loader owns the cursors. */
public abstract class e extends android.widget.CursorAdapter {

	public e(Context context, boolean autoRequery) {
		super(context, null, autoRequery ? FLAG_AUTO_REQUERY : 0);
	}

	/** newView */
	public abstract View a(Context context, Cursor cursor, ViewGroup parent);

	/** bindView */
	public abstract void a(View view, Context context, Cursor cursor);

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return a(context, cursor, parent);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		a(view, context, cursor);
	}

	/** swapCursor: the old cursor is returned, not closed */
	public Cursor b(Cursor cursor) {
		return swapCursor(cursor);
	}
}

// Stands in for the Android support library v4 (CursorLoader, obfuscated name) as this app calls it.
package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** Queries the content resolver (no selection arguments). */
public class c extends f {
	private final Uri uri;
	private final String[] projection;
	private final String selection;
	private final String sortOrder;

	public c(Context context, Uri uri, String[] projection, String selection, String sortOrder) {
		super(context);
		this.uri = uri;
		this.projection = projection;
		this.selection = selection;
		this.sortOrder = sortOrder;
	}

	@Override
	public Cursor loadInBackground() {
		return getContext().getContentResolver().query(uri, projection, selection, null, sortOrder);
	}
}

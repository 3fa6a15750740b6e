// Stands in for the Android support library v4 (CursorLoader) as this app calls it.
package android.support.v4.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Queries the content resolver. loadInBackground() runs on the calling (main) thread, so results
 * arrive at once. It owns its cursors (closes the replaced one) and reloads when the delivered
 * cursor's content changes.
 */
public class CursorLoader extends Loader<Cursor> {
	private final Handler main = new Handler(Looper.getMainLooper());
	private Cursor cursor;
	private final ContentObserver observer = new ContentObserver(main) {
		@Override
		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	};

	private final Uri uri;
	private final String[] projection;
	private final String selection;
	private final String[] selectionArgs;
	private final String sortOrder;

	/** For a loader that overrides loadInBackground. */
	public CursorLoader(Context context) {
		this(context, null, null, null, null, null);
	}

	public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		super(context);
		this.uri = uri;
		this.projection = projection;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.sortOrder = sortOrder;
	}

	public Cursor loadInBackground() {
		return getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null) deliverResult(cursor);
		if (takeContentChanged() || cursor == null) forceLoad();
	}

	@Override
	protected void onForceLoad() {
		Cursor c = loadInBackground();
		if (c != null) {
			c.getCount();
			c.registerContentObserver(observer);
		}
		deliverResult(c);
	}

	@Override
	public void deliverResult(Cursor c) {
		if (isReset()) {
			close(c);
			return;
		}
		Cursor old = cursor;
		cursor = c;
		if (isStarted()) super.deliverResult(c);
		if (old != c) close(old);
	}

	@Override
	protected void onReset() {
		close(cursor);
		cursor = null;
	}

	// Closed once the current message is done: a restart asked from bindView still reads the old cursor.
	private void close(Cursor c) {
		if (c != null) main.post(c::close);
	}
}

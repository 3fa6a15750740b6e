// Stands in for the Android support library v4 (Loader) as this app calls it.
package android.support.v4.content;

import android.content.Context;

public class Loader<D> extends android.content.Loader<D> {

	public Loader(Context context) {
		super(context);
	}
}

// Stands in for the Android support library v4 (ListFragment, obfuscated name) as this app calls it.
package android.support.v4.app;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/** A fragment whose content view holds a list with the id android.R.id.list. */
public class ak extends Fragment {

	/** getListView */
	public ListView a() {
		return (ListView) getView().findViewById(android.R.id.list);
	}

	/** setListAdapter; a view with the id android.R.id.empty shows while the list is empty */
	public void a(ListAdapter adapter) {
		a().setEmptyView(getView().findViewById(android.R.id.empty));
		a().setAdapter(adapter);
	}

	/** setListShownNoAnimation(true) */
	public void b() {
		a().setVisibility(View.VISIBLE);
	}

	/** setListShown */
	public void c(boolean shown) {
		a().setVisibility(shown ? View.VISIBLE : View.GONE);
	}
}

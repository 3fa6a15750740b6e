// Stands in for the Android support library v4 (ListFragment) as this app calls it.
package android.support.v4.app;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/** A fragment whose content view holds a list with the id android.R.id.list. */
public class ListFragment extends Fragment {

	public ListView getListView() {
		return (ListView) getView().findViewById(android.R.id.list);
	}

	/** A view with the id android.R.id.empty shows while the list is empty. */
	public void setListAdapter(ListAdapter adapter) {
		getListView().setEmptyView(getView().findViewById(android.R.id.empty));
		getListView().setAdapter(adapter);
	}

	public void setListShownNoAnimation(boolean shown) {
		getListView().setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	public void setListShown(boolean shown) {
		getListView().setVisibility(shown ? View.VISIBLE : View.GONE);
	}
}

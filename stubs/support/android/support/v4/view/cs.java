// Stands in for the Android support library v4 (ViewPager.OnPageChangeListener, obfuscated name) as this app calls it.
package android.support.v4.view;

public interface cs {
	/** while a page is dragged (this pager does not report it) */
	void a(int position, float offset);

	/** the new current page */
	void a(int position);

	/** the page that was left; called before a(newPage) */
	void b(int position);
}

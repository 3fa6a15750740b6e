// Stands in for the Android support library v4 (ViewPager) as this app calls it.
package android.support.v4.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Shows one page at a time, full size. The pages are the adapter's fragments, added into this view;
 * a horizontal swipe moves to the next or previous page. Pages change at once, with no scrolling: the
 * listener's onPageScrollStateChanged hears the page that was left, then onPageSelected the new one.
 */
public class ViewPager extends ViewGroup {
	private Object[] pages = {};
	private int current;
	private OnPageChangeListener listener;
	private final int slop;
	private float downX, downY;
	private boolean dragging;

	public ViewPager(Context context) {
		this(context, null);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public interface OnPageChangeListener {
		/** Not reported by this pager. */
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		/** Here: the page that was left, heard before onPageSelected. */
		void onPageScrollStateChanged(int position);
	}

	public void setAdapter(FragmentPagerAdapter adapter) {
		current = 0;
		pages = new Object[adapter.getCount()];
		for (int p = 0; p < pages.length; p++) pages[p] = adapter.instantiateItem(this, p);
		showCurrent();
	}

	/** Out-of-range pages are clamped. */
	public void setCurrentItem(int page) {
		page = Math.max(0, Math.min(page, pages.length - 1));
		if (page == current) return;
		int left = current;
		current = page;
		showCurrent();
		if (listener != null) {
			listener.onPageScrollStateChanged(left);
			listener.onPageSelected(page);
		}
	}

	public int getCurrentItem() {
		return current;
	}

	public void clearOnPageChangeListeners() {
		listener = null;
	}

	/** The listener hears later changes only. */
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	/** The current page is kept with the view's state (a fragment view rebuilt from the back stack). */
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("view", super.onSaveInstanceState());
		state.putInt("page", current);
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(((Bundle) state).getParcelable("view"));
		setCurrentItem(((Bundle) state).getInt("page"));
	}

	private void showCurrent() {
		Object page = current < pages.length ? pages[current] : null;
		View shown = page instanceof android.app.Fragment ? ((android.app.Fragment) page).getView() : null;
		for (int k = 0; k < getChildCount(); k++) {
			View child = getChildAt(k);
			child.setVisibility(child == shown ? VISIBLE : GONE);
		}
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		showCurrent();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int k = 0; k < getChildCount(); k++) {
			if (getChildAt(k).getVisibility() != GONE) getChildAt(k).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int k = 0; k < getChildCount(); k++) {
			if (getChildAt(k).getVisibility() != GONE) getChildAt(k).layout(0, 0, r - l, b - t);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dx = Math.abs(ev.getX() - downX);
			dragging = dx > slop && dx > 2 * Math.abs(ev.getY() - downY);
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > slop) setCurrentItem(current + (dx < 0 ? 1 : -1));
		}
		return true;
	}
}

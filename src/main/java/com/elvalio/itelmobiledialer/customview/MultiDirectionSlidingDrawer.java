package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/**
 * A drawer with a handle and a content view (custom attributes handle/content/direction). A click on
 * the handle opens or closes it. Closed: only the handle, at the edge it opens from. Open: the
 * content fills the rest, the handle sits at the opposite edge.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup implements View.OnClickListener
{
	public interface OnDrawerOpenListener { void onDrawerOpened(); }
	public interface OnDrawerCloseListener { void onDrawerClosed(); }

	// 0 topToBottom, 1 bottomToTop, 2 leftToRight, 3 rightToLeft
	private final int direction, handleId, contentId;
	private View handle, content;
	private boolean opened;
	private OnDrawerOpenListener openListener;
	private OnDrawerCloseListener closeListener;

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer);
		handleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_handle, 0);
		contentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_content, 0);
		direction = a.getInt(R.styleable.MultiDirectionSlidingDrawer_direction, 1);
		a.recycle();
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		handle = findViewById(handleId);
		content = findViewById(contentId);
		handle.setOnClickListener(this);
		content.setVisibility(GONE);
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) { openListener = listener; }

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) { closeListener = listener; }

	@Override
	public void onClick(View v)
	{
		opened = !opened;
		content.setVisibility(opened ? VISIBLE : GONE);
		requestLayout();
		if (opened && openListener != null)
			openListener.onDrawerOpened();
		else if (!opened && closeListener != null)
			closeListener.onDrawerClosed();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
		measureChild(handle, widthSpec, heightSpec);
		if (direction < 2)
			content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, h - handle.getMeasuredHeight()), MeasureSpec.EXACTLY));
		else
			content.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w - handle.getMeasuredWidth()), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		boolean vertical = direction < 2, fromEnd = direction % 2 == 1;
		int w = r - l, h = b - t, hw = handle.getMeasuredWidth(), hh = handle.getMeasuredHeight();
		int size = vertical ? h : w, hs = vertical ? hh : hw;
		// Along the axis: the handle is at the far edge when exactly one of opened/fromEnd holds.
		int p = opened != fromEnd ? size - hs : 0, c = fromEnd ? hs : 0;
		if (vertical)
		{
			handle.layout((w - hw) / 2, p, (w + hw) / 2, p + hh);
			content.layout(0, c, w, c + size - hs);
		}
		else
		{
			handle.layout(p, (h - hh) / 2, p + hw, (h + hh) / 2);
			content.layout(c, 0, c + size - hs, h);
		}
	}
}

/*
 * Stretches a header image while a touch drag pulls past the top of the scroll range, then
 * animates it back when the finger lifts. overScrollBy grows the stretch and records the image's
 * height before it started. onTouchEvent starts a 200 ms animator on release. onAnimationUpdate
 * shrinks the stretch and, at zero, restores the image's layout height and clears the record.
 * Nothing stretches until setParallaxImage has been called.
 */
package com.elvalio.itelmobiledialer.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

/** ScrollView whose header image stretches while over-scrolled at the top and springs back on release. */
public class ParallaxScrollView extends ScrollView implements ValueAnimator.AnimatorUpdateListener
{
	private ImageView image;
	// Image height and layout height before the stretch (base -1: not stretched), and the stretch.
	private int base = -1, layoutHeight, extra;

	public ParallaxScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setParallaxImage(ImageView image)
	{
		this.image = image;
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int rangeX, int rangeY,
			int maxX, int maxY, boolean touch)
	{
		// Only a touch drag at scroll position zero stretches the image. Once it is stretched,
		// downward deltas also come here, so pushing back up shrinks the image before the view
		// scrolls.
		if (image != null && touch && scrollY == 0 && (deltaY < 0 || extra > 0))
		{
			if (base < 0)
			{
				base = image.getHeight();
				layoutHeight = image.getLayoutParams().height;
			}
			// The stretch follows half the finger travel: a deltaY of -40 adds 20 pixels. The
			// floor of zero keeps the image from going below its base height.
			extra = Math.max(0, extra - deltaY / 2);
			setImageHeight(base + extra);
			return true;
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, rangeX, rangeY, maxX, maxY, touch);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		if (base >= 0 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
		{
			ValueAnimator spring = ValueAnimator.ofInt(extra, 0).setDuration(200);
			spring.addUpdateListener(this);
			spring.start();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation)
	{
		extra = (Integer) animation.getAnimatedValue();
		if (base < 0)
			return;
		if (extra > 0)
			setImageHeight(base + extra);
		else
		{
			// Restores the saved layout value rather than base, so a wrap_content or match_parent
			// setting comes back instead of a fixed pixel height.
			setImageHeight(layoutHeight);
			base = -1;
		}
	}

	private void setImageHeight(int height)
	{
		ViewGroup.LayoutParams lp = image.getLayoutParams();
		lp.height = height;
		image.setLayoutParams(lp);
	}
}

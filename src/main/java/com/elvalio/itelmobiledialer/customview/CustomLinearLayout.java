/*
 * Draws a vertical strip of section labels over the layout's own drawing. buildSectionIndex
 * derives label and first-row pairs from a cursor column, and setSectionIndex installs them and
 * redraws.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;

/** Alphabet side index: draws the section labels evenly spaced over its height. */
public class CustomLinearLayout extends LinearLayout
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ArrayList sections;

	public CustomLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// LinearLayout skips onDraw by default; this turns it on.
		setWillNotDraw(false);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		// 12 sp in pixels.
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	/** One Object[]{label, row} per first letter, in cursor order; the cursor position is kept. */
	public static ArrayList buildSectionIndex(Cursor cursor, String column)
	{
		ArrayList list = new ArrayList();
		HashSet<String> seen = new HashSet<String>();
		int saved = cursor.getPosition(), col = cursor.getColumnIndex(column);
		for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext())
		{
			String name = cursor.getString(col);
			// The label is the upper-cased first character, or "#" for null or empty. A label seen
			// earlier is skipped even when not adjacent, so each entry keeps its first row.
			String label = name == null || name.length() == 0 ? "#" : name.substring(0, 1).toUpperCase();
			if (seen.add(label))
				list.add(new Object[] { label, Integer.valueOf(cursor.getPosition()) });
		}
		cursor.moveToPosition(saved);
		return list;
	}

	public void setSectionIndex(ArrayList sections)
	{
		this.sections = sections;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (sections == null || sections.isEmpty())
			return;
		float step = (float) getHeight() / sections.size(), x = getWidth() / 2f;
		// Distance from the text's vertical middle to its baseline, so each label is centered on
		// its slot.
		float shift = -(paint.ascent() + paint.descent()) / 2;
		// Label i sits in the middle of slot i: a height of 520 with 26 labels gives 20-pixel
		// slots centered at 10, 30, 50 and so on.
		for (int i = 0; i < sections.size(); i++)
			canvas.drawText((String) ((Object[]) sections.get(i))[0], x, step * i + step / 2 + shift, paint);
	}
}

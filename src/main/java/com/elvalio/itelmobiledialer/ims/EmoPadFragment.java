/*
 * Shows the smiley set from MessageTextFormatter.smilies in a grid whose column count is fitted to
 * the screen width, and requires the host activity to receive the picks. onAttach runs before
 * onCreateView and fails early when the activity is not an OnEmoClickListener. The fragment passes
 * itself to EmoGridAdapter together with the smiley list.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.elvalio.itelmobiledialer.util.MessageTextFormatter;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

public final class EmoPadFragment extends Fragment {
	
	private GridView emoGrid;

	/**
	 * Set in onAttach from the host activity; it is the host itself, not a separate object.
	 */
	OnEmoClickListener listener;
	
	@Override
	public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
	{
		View view = layoutInflater.inflate(R.layout.fragment_emo_pad, viewGroup, false);
		emoGrid = (GridView)view.findViewById(R.id.emo_pad_grid);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width;
		// Display.getSize exists only from API 13; older devices fall back to the deprecated
		// getWidth.
		if (android.os.Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();

           display.getSize(size);

           width = size.x;
		} else {
			width = display.getWidth(); 
		}
		// Fits cells about 50dp wide: a 1080 px wide screen at density 3.0 gives 1080 / 150 = 7.2,
		// truncated to 7 columns.
		int numCols = (int)(width / (50 * getResources().getDisplayMetrics().density));	
		emoGrid.setNumColumns(numCols);
		emoGrid.setAdapter(new EmoGridAdapter(this, MessageTextFormatter.smilies));
		return view;
	}
	
	@Override
	public final void onAttach(Activity activity)
	{
        super.onAttach(activity);

        try
        {
            listener = (OnEmoClickListener)activity;
        }
        catch (ClassCastException e1)
        {
            // Rethrown with a message that names the offending activity, so the crash says which
            // host lacks the interface.
            throw new ClassCastException((new StringBuilder()).append(activity.toString()).append(" must implement OnEmoClickListener").toString());
        }
    }

	@Override
	public final void onStart()
	{
		super.onStart();
	}

}

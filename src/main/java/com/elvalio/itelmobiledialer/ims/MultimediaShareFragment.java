/*
 * Shows a grid of share options whose icons come from ShareIconAdapter. The host activity must
 * implement OptionClickListener, which is kept in optionListener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

public final class MultimediaShareFragment extends Fragment
{
	OptionClickListener optionListener;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_multimedia_share, container, false);

		GridView gridView = (GridView)rootView.findViewById(R.id.multimedia_share_grid_view);
		gridView.setAdapter(new ShareIconAdapter(this, getActivity()));
		return rootView;
	}

	@Override
	public final void onAttach(Activity contextActivity)
	{
		super.onAttach(contextActivity);
		try
		{
			// Any other activity fails attachment with a ClassCastException, so optionListener is
			// non-null once attach succeeds.
			optionListener = (OptionClickListener)contextActivity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(contextActivity.toString() + " must implement OnOptionClickedListener");
		}
	}

	@Override
	public final void onStart()
	{
		super.onStart();
	}

}

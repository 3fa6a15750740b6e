/*
 * Supplies the four share option buttons for the multimedia share grid. Each button shows a
 * drawable and is wired to a ShareIconClickListener that receives the tapped position.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

final class ShareIconAdapter extends BaseAdapter
{
	/**
	 * The array order fixes each option's position, which is the value the click listener
	 * receives.
	 */
	public Integer icons[] = 
	{
		R.drawable.device_access_camera,
		R.drawable.device_access_video,
		R.drawable.ic_content_picture,
		R.drawable.collections_collection
	};
	private Context context;
	final MultimediaShareFragment fragment;

	public ShareIconAdapter(MultimediaShareFragment multimediaSharefragment, Context c)
	{
		super();
		this.fragment = multimediaSharefragment;
		context = c;
	}

	@Override
	public final int getCount()
	{
		return icons.length;
	}

	@Override
	public final Object getItem(int position)
	{
		return icons[position];
	}

	@Override
	public final long getItemId(int position)
	{
		// Every item reports id 0, so ids do not tell items apart.
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// A new view is inflated on every call, and convertView is not reused.
		View view = LayoutInflater.from(context).inflate(R.layout.multimedia_sharing_grid_item, parent, false);
		ImageButton imageButton = (ImageButton)view.findViewById(R.id.sharing_icon);
		imageButton.setImageResource(icons[position].intValue());
		imageButton.setOnClickListener(new ShareIconClickListener(this, position));
		return view;
	}

}

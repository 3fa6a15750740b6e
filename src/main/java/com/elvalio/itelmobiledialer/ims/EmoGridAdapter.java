/*
 * A BaseAdapter over a fixed emoticon list, where the list position serves as item id, cell tag
 * and click payload.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.util.Emoticon;

import java.util.List;

/** One image cell per emoticon; a click hands its position to the fragment's listener. */
final class EmoGridAdapter extends BaseAdapter implements View.OnClickListener {

	final EmoPadFragment fragment;
	final List<Emoticon> smilies;

	EmoGridAdapter(EmoPadFragment fragment, List<Emoticon> smilies) {
		this.fragment = fragment;
		this.smilies = smilies;
	}

	@Override
	public final int getCount() {
		return smilies.size();
	}

	@Override
	public final Object getItem(int position) {
		return smilies.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as is; every property below is set again on each bind, so no
		// old image or position survives.
		ImageView cell = convertView != null ? (ImageView) convertView : new ImageView(parent.getContext());
		// 8dp converted to pixels; for example, at density 2.0 this gives 16 px of padding on each
		// side.
		int pad = (int) (8 * parent.getResources().getDisplayMetrics().density);
		cell.setPadding(pad, pad, pad, pad);
		cell.setImageResource(smilies.get(position).drawable);
		// The tag is rewritten on every bind, so a recycled cell reports the position it shows
		// now, not the one it first showed.
		cell.setTag(position);
		// A single listener, the adapter itself, serves every cell, and the tag tells the cells
		// apart.
		cell.setOnClickListener(this);
		return cell;
	}

	@Override
	public final void onClick(View cell) {
		// The fragment's listener must be set before the first click.
		fragment.listener.onEmoticonSelected((Integer) cell.getTag());
	}
}

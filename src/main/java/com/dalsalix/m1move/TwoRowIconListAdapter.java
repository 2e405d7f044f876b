/*
 * Turns a position into a list row with two text lines and an icon. The constructor decodes each
 * bitmap id from getBitmapIds into mIcons once and looks up the unread background colour. getView
 * builds a row's views only when the list offers no recycled view, keeps the three child views in
 * a ViewHolder tag, and then calls bindData to fill them.
 */
package com.dalsalix.m1move;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List rows of two text lines and an icon. Subclasses give the icons with getBitmapIds and fill
 * each row in bindData; the constructor touches no subclass field.
 */
public abstract class TwoRowIconListAdapter extends BaseAdapter {
	static class ViewHolder {
		TextView text1;
		TextView text2;
		ImageView icon;
	}

	private LayoutInflater mInflater;
	protected Bitmap[] mIcons;
	protected int defaultBgColor = Color.TRANSPARENT;
	protected int unreadBgColor;

	public TwoRowIconListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		// Because this call runs before any subclass field is assigned, getBitmapIds must build
		// its ids without reading subclass fields.
		int[] ids = getBitmapIds();
		mIcons = new Bitmap[ids.length];
		for (int i = 0; i < ids.length; i++) {
			mIcons[i] = BitmapFactory.decodeResource(context.getResources(), ids[i]);
		}
		unreadBgColor = context.getResources().getColor(R.color.bg_unread);
	}

	protected abstract int[] getBitmapIds();

	abstract void bindData(int position, ViewHolder holder, View convertView);

	/**
	 * An item is its own position, so row 3 gives 3 here and in getItemId.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.two_row_icon_list_item, parent, false);
			holder = new ViewHolder();
			holder.text1 = (TextView) convertView.findViewById(R.id.text1);
			holder.text2 = (TextView) convertView.findViewById(R.id.text2);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			// A recycled row always holds the ViewHolder that was tagged on it when it was first
			// inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		bindData(position, holder, convertView);
		return convertView;
	}
}

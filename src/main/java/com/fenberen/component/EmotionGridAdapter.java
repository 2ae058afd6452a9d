package com.fenberen.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Grid of the emotion (face) pictures under the comment box: cell i shows drawable faces[i], at
 * faceWidth by faceHeight pixels. A click on cell i inserts the emotion text of index i.
 */
public class EmotionGridAdapter extends BaseAdapter {
	private Context mContext;
	private int[] faces;
	private int faceWidth;
	private int faceHeight;

	public EmotionGridAdapter(Context context, int[] faces, int faceWidth, int faceHeight) {
		this.mContext = context;
		this.faces = faces;
		this.faceWidth = faceWidth;
		this.faceHeight = faceHeight;
	}

	@Override
	public int getCount() {
		return faces.length;
	}

	@Override
	public Object getItem(int position) {
		return faces[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv;
		if (convertView == null) {
			iv = new ImageView(mContext);
			iv.setLayoutParams(new AbsListView.LayoutParams(faceWidth, faceHeight));
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			iv = (ImageView) convertView;
		}
		iv.setImageResource(faces[position]);
		return iv;
	}
}

package com.fenberen.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Comment list of the player screen. It sits inside a ScrollView, so instead of a ListView it is
 * a LinearLayout that holds one child per adapter row, in adapter order, followed by the footer
 * (the "next page" row). Callers insert new rows at index 0 themselves and remove rows by index.
 */
public class LinearLayoutForListView extends LinearLayout {
	private ListAdapter adapter;
	private View footerView;
	/** Click handler given to every row; none is set, so rows only react through their own views. */
	private View.OnClickListener onClickListener = null;

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		bindLinearLayout();
	}

	/**
	 * Builds the rows again from the adapter's current data.
	 */
	public void notifyDataSetChanged() {
		bindLinearLayout();
	}

	public View.OnClickListener getOnclickListner() {
		return onClickListener;
	}

	public void addFooterView(View v) {
		footerView = v;
		addView(v);
	}

	public void removeFooterView(View v) {
		removeView(v);
		if (footerView == v) {
			footerView = null;
		}
	}

	/**
	 * Removes the row at index; the rows are the first children, so index is the row's position.
	 */
	public void removeView(int index) {
		removeViewAt(index);
	}

	private void bindLinearLayout() {
		removeAllViews();
		if (adapter != null) {
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				View v = adapter.getView(i, null, this);
				v.setOnClickListener(onClickListener);
				addView(v, i);
			}
		}
		if (footerView != null) {
			addView(footerView);
		}
	}
}

package com.fenberen.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * One page of the photo wall in a horizontal ViewPager. The page sets the grid's height to hold
 * all its rows, so the grid does not scroll and sideways drags go to the pager.
 */
public class HorGridView extends GridView {
	public HorGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

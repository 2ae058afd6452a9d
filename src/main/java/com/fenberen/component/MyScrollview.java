package com.fenberen.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView for layouts; YoulinActivity imports it.
 */
public class MyScrollview extends ScrollView {
	public MyScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

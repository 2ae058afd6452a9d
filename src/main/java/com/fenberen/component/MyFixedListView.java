/*
 * A ListView that ignores an IndexOutOfBoundsException thrown while drawing its children, so that
 * frame's child drawing is cut short instead of the exception leaving dispatchDraw.
 */
package com.fenberen.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

public class MyFixedListView extends ListView {
    public MyFixedListView(Context context) {
        super(context);
    }

    public MyFixedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyFixedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException e) {
        }
    }
}

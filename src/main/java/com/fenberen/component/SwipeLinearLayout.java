/*
 * A LinearLayout that passes its down and up touch events to a SwipeLinearLayoutTouchListener and
 * relays opened, closed and click notifications to an optional SwipeLinearLayoutListener.
 * isClicked is cleared on every down event in dispatchTouchEvent and set by onClick, so it tells
 * whether a click was delivered during the current gesture.
 */
package com.fenberen.component;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class SwipeLinearLayout extends LinearLayout {

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING_X = 1;
	private static final int TOUCH_STATE_SCROLLING_Y = 2;

	private float lastMotionX;
	private float lastMotionY;
	
	private int touchState = TOUCH_STATE_REST;
	private int touchSlop;
	
	private SwipeLinearLayoutTouchListener touchListener;
	private boolean isClicked=false;
	private SwipeLinearLayoutListener swipeLinearLayoutListener;
	public SwipeLinearLayout(Context context) {
		super(context);
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		// The scaled paging slop is the distance a finger must travel before checkInMoving counts
		// the motion as a scroll.
		touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
		touchListener = new SwipeLinearLayoutTouchListener(this);
	}

	public SwipeLinearLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
		// Only this constructor also registers the touch listener as the view's OnTouchListener;
		// the one-argument constructor relies on onTouchEvent alone.
		touchListener = new SwipeLinearLayoutTouchListener(this );
		setOnTouchListener(touchListener);
	}

	public void setOffsetRight(float offsetRight){
		touchListener.setRightOffset(offsetRight);
	}

	public boolean isClicked() {
		return isClicked;
	}
	
	public void hide(){
		touchListener.generateAnimate(this, false);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_DOWN) {
			isClicked = false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean flag = true;
		switch (MotionEventCompat.getActionMasked(ev)) {
		// Down and up go to the touch listener and are always reported as consumed, which keeps
		// the rest of the gesture coming to this view. Other actions fall back to LinearLayout's
		// handling.
		case MotionEvent.ACTION_DOWN:
			touchListener.onTouch(this, ev);
			break;
		case MotionEvent.ACTION_UP:
			touchListener.onTouch(this, ev);
			break;
		default:
			flag = super.onTouchEvent(ev);
		}
		return flag;
	}
	
	public void onOpened() {
		if(swipeLinearLayoutListener!=null){
			swipeLinearLayoutListener.onOpened();
		}
	}

	public void onClosed() {
		if(swipeLinearLayoutListener!=null){
			swipeLinearLayoutListener.onClosed();
		}
	}

	protected void onClick(){
		if(swipeLinearLayoutListener !=null){
			swipeLinearLayoutListener.onClick();
			// isClicked is set only when a listener exists; the next down event resets it.
			isClicked = true;
		}
	}

	public void setSwipeLinearLayoutListener(
			SwipeLinearLayoutListener swipeLinearLayoutListener) {
		this.swipeLinearLayoutListener = swipeLinearLayoutListener;
	}

	private void checkInMoving(float x, float y) {
		final int xDiff = (int) Math.abs(x - lastMotionX);
		final int yDiff = (int) Math.abs(y - lastMotionY);

		final int touchSlop = this.touchSlop;
		boolean xMoved = xDiff > touchSlop;
		boolean yMoved = yDiff > touchSlop;
		
		// Y is checked after X, so when both exceed the slop the state ends as vertical, e.g. slop
		// 16 with dx 20 and dy 30 gives TOUCH_STATE_SCROLLING_Y. The last point moves only once a
		// slop is exceeded.
		if (xMoved) {
			touchState = TOUCH_STATE_SCROLLING_X;
			lastMotionX = x;
			lastMotionY = y;
		}
		if (yMoved) {
			touchState = TOUCH_STATE_SCROLLING_Y;
			lastMotionX = x;
			lastMotionY = y;
		}

	}
	
}

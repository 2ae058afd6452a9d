package com.fenberen.component;

/**
 * No-op base; override only the callbacks needed.
 */
public class SwipeLinearLayoutListener implements BaseSwipeLinearLayoutListener{

	/**
	 * the action on open the sliding view
	 */
	@Override
	public void onOpened() {

	}

	/**
	 * the action on close the sliding view
	 */
	@Override
	public void onClosed() {

	}

	/**
	 * the action on click this view
	 */
	@Override
	public void onClick() {

	}

}

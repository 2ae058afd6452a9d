/*
 * Declares three no-argument callbacks an implementer receives: opened, closed and clicked.
 */
package com.fenberen.component;

public interface BaseSwipeLinearLayoutListener {

	public void onOpened();

	public void onClosed();

	public void onClick();
}

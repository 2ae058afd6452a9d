/*
 * Callback contract for rock game events such as countdown, jumps, result, report and errors; it
 * also supplies an Activity.
 */
package com.fenberen.live;

import android.app.Activity;

import com.fenberen.live.model.RockReport;
import com.fenberen.live.model.RockResult;

public interface IRockDelegate {
	void leftSecondChanged(short leftSecond);
	void jumpUp();
	
	void disappear();
	void endRock(RockResult result);
	void gotException(String msg);
	void gotRockReport(RockReport rockReport);
	Activity getActivity();
}

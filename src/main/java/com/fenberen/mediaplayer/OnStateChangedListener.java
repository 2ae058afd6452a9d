package com.fenberen.mediaplayer;

/**
 * 播放状态回调 (缓冲进度), set through IPlayerEngine.setOnStateChangedListener.
 */
public interface OnStateChangedListener {

	public void onTrackBuffering(int percent);
}

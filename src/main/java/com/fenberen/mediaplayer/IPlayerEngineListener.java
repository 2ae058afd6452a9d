package com.fenberen.mediaplayer;

import com.fenberen.model.PlayListItem;

/**
 * 播放引擎事件回调
 */
public interface IPlayerEngineListener {

	/**
	 * 开始播放前调用, 返回 false 时不播放
	 */
	public boolean onTrackStart();

	public void onTrackChanged(PlayListItem playlistItem);

	/**
	 * 播放进度, 每秒一次
	 */
	public void onTrackProgress(int seconds);

	/**
	 * 缓冲百分比
	 */
	public void onTrackBuffering(int percent);

	public void onTrackStop();

	public void onTrackPause();

	public void onTrackStreamError();

	public void onNext(PlayListItem newItem);

	public void onPrev(PlayListItem oldItem, PlayListItem newItem);
}

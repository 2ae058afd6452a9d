package com.fenberen.mediaplayer;

import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;

/**
 * 播放引擎接口. Implemented by PlayerEngineImpl (music), VoicePlayerImpl (voice) and the
 * application's IntentPlayerEngine, which forwards to the engine that PlayerService registers.
 */
public interface IPlayerEngine {

	/**
	 * 当前电台
	 */
	public RadioInfo getRadioInfo();

	public void setRadioInfo(RadioInfo radioInfo);

	/**
	 * 当前播放列表
	 */
	public PlayList getPlayList();

	/**
	 * 当前歌曲时长(毫秒)
	 */
	public int getDuration();

	/**
	 * 当前播放位置(毫秒)
	 */
	public int getCurrentPosition();

	public boolean isPlaying();

	/**
	 * 打开电台, 它的播放列表成为当前列表
	 */
	public void openRadio(RadioInfo radioInfo);

	public void play();

	public void pause();

	public void stop();

	public void next();

	public void prev();

	/**
	 * 下一首, 并记下离开的歌曲、位置和电台, 开始播放时上报
	 */
	public void nextInArray(int prevTrackId, int prevPosition, int prevRadioId);

	/**
	 * 跳到列表中指定的歌曲
	 */
	public void skipTo(int index);

	public void seekTo(int msec);

	/**
	 * 不下载, 从指定位置在线播放当前歌曲
	 */
	public void playWoDownload(int position);

	/**
	 * 重新从本地文件建立播放器, 接着当前位置播放
	 */
	public void flush(boolean onComplete);

	public void playVoice();

	public void playSingle(PlayListItem playListItem);

	public void playSpecificList(RadioInfo radioInfo, PlayList playList);

	public void randomPlay(RadioInfo radioInfo, PlayList playList);

	public void playFavoriteSpecificList(PlayList playList, int labelId);

	public void randomPlayFavorite(PlayList playList, int labelId);

	public void setListener(IPlayerEngineListener listener);

	public void setOnStateChangedListener(OnStateChangedListener listener);
}

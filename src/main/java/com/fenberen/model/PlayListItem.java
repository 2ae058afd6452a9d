package com.fenberen.model;

import com.fenberen.iMusicApplication;
import com.fenberen.util.LogUtil;

import java.io.File;
import java.io.Serializable;

/**
 * One track of a play list: what the server says about it, where it is stored on the card, and
 * how far its download and playing have come.
 */
public class PlayListItem implements Serializable, Cloneable {

	private int trackId;
	private String title;
	private String creator;//歌手
	private String album;
	private String annotation;
	private String info;
	private String style;
	private String contentId;
	private String source;//来源
	private int sourceType;//来源类型, 4为本地音乐
	private int rightType;//版权类型
	private int downPermission;//下载权限
	private String storeFilePath;

	private String allImageUrl;
	private String smallImageUrl;
	private String bigImageUrl;
	private String localImageUrl;

	private boolean hasLrc;
	private String lrc;
	private String localLyricUrl;

	/**
	 * The server's Location, "url1|url2|url3" from the lowest to the highest quality; the url to
	 * play is picked from it, the url to download is the last one.
	 */
	private String fullLocation;
	private String playableLocation = "";
	private String downloadableLocation = "";
	private boolean highQuality;

	private String localUrl;
	private long duration;
	private long insertTime;//加入缓存的时间
	private int totalSize;
	private int downloadSize;
	private boolean downloaded;
	private boolean downloadFailed;
	private boolean prepared;//已缓冲到可以播放
	private boolean paused;//下载暂停
	private boolean fromFav;
	private boolean set2Fav;
	private boolean playSingle;//单曲播放
	private int completeTimes;
	private int currentPosition;

	/**
	 * A shallow copy: the copy has its own flags and paths, the strings are shared.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Fetches this track from the server (queryTrackInfo) and takes over its locations, lyric,
	 * images and description. Blocks on the network, so it is called off the main thread. A failed
	 * query leaves the item as it was.
	 */
	public void fillContentFromServer() {
		try {
			PlayListItem item = iMusicApplication.getInstance().getRadioApi()
					.queryTrackInfo(iMusicApplication.getInstance().getUserId(), trackId);
			if (item == null)
				return;
			setFullLocation(item.fullLocation);
			hasLrc = item.hasLrc;
			lrc = item.lrc;
			allImageUrl = item.allImageUrl;
			smallImageUrl = item.smallImageUrl;
			bigImageUrl = item.bigImageUrl;
			annotation = item.annotation;
			info = item.info;
			album = item.album;
			contentId = item.contentId;
			style = item.style;
			source = item.source;
			sourceType = item.sourceType;
			rightType = item.rightType;
			downPermission = item.downPermission;
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "fillContentFromServer Error: " + trackId, e);
		}
	}

	/**
	 * Splits the server's Location at '|'. The last url is the one to download. The one to play is
	 * the last (high quality) one too, unless the "music_size" setting is on and the phone is not
	 * on Wi-Fi (network status 2): then it is the second url, or the first when there is only one.
	 */
	public void setFullLocation(String fullLocation) {
		this.fullLocation = fullLocation;
		String[] locations;
		if (fullLocation != null && fullLocation.length() > 0) {
			locations = fullLocation.split("\\|");
		} else {
			locations = new String[] { "" };
		}
		downloadableLocation = locations[locations.length - 1];
		if (!iMusicApplication.getInstance().getDatabaseInterface().queryBooleanSetting("music_size")
				|| iMusicApplication.getInstance().getNetworkStatus() == 2) {
			playableLocation = locations[locations.length - 1];
			highQuality = true;
		} else {
			// 低质量音频
			playableLocation = locations.length > 1 ? locations[1] : locations[0];
			highQuality = false;
		}
	}

	public String getPlayableLocation() {
		return playableLocation;
	}

	public String getDownloadableLocation() {
		return downloadableLocation;
	}

	/**
	 * True when the local file is set and exists on the card.
	 */
	public boolean isFileExists() {
		return localUrl != null && localUrl.length() > 0 && new File(localUrl).exists();
	}

	public int getTrackId() {
		return trackId;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public int getRightType() {
		return rightType;
	}

	public void setRightType(int rightType) {
		this.rightType = rightType;
	}

	public int getDownPermission() {
		return downPermission;
	}

	public void setDownPermission(int downPermission) {
		this.downPermission = downPermission;
	}

	public void setStoreFilePath(String storeFilePath) {
		this.storeFilePath = storeFilePath;
	}

	public void setAllImageUrl(String allImageUrl) {
		this.allImageUrl = allImageUrl;
	}

	public String getSmallImageUrl() {
		return smallImageUrl;
	}

	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}

	public String getLocalImageUrl() {
		return localImageUrl;
	}

	public void setLocalImageUrl(String localImageUrl) {
		this.localImageUrl = localImageUrl;
	}

	public boolean isHasLrc() {
		return hasLrc;
	}

	public void setHasLrc(boolean hasLrc) {
		this.hasLrc = hasLrc;
	}

	public String getLrc() {
		return lrc;
	}

	public void setLrc(String lrc) {
		this.lrc = lrc;
	}

	public String getLocalLyricUrl() {
		return localLyricUrl;
	}

	public void setLocalLyricUrl(String localLyricUrl) {
		this.localLyricUrl = localLyricUrl;
	}

	public boolean isHighQuality() {
		return highQuality;
	}

	public void setHighQuality(boolean highQuality) {
		this.highQuality = highQuality;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getInsertTime() {
		return insertTime;
	}

	/**
	 * Set by the database when it loads a buffered track (t_buffer.insertTime).
	 */
	public void setInsertTime(long insertTime) {
		this.insertTime = insertTime;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public int getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public boolean isDownloadFailed() {
		return downloadFailed;
	}

	public void setDownloadFailed(boolean downloadFailed) {
		this.downloadFailed = downloadFailed;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public void setPrepared(boolean prepared) {
		this.prepared = prepared;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isFromFav() {
		return fromFav;
	}

	public void setFromFav(boolean fromFav) {
		this.fromFav = fromFav;
	}

	public boolean isSet2Fav() {
		return set2Fav;
	}

	public void setSet2Fav(boolean set2Fav) {
		this.set2Fav = set2Fav;
	}

	public boolean isPlaySingle() {
		return playSingle;
	}

	public void setPlaySingle(boolean playSingle) {
		this.playSingle = playSingle;
	}

	public int getCompleteTimes() {
		return completeTimes;
	}

	public void setCompleteTimes(int completeTimes) {
		this.completeTimes = completeTimes;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}
}

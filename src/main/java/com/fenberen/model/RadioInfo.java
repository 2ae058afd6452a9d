/*
 * Holds the data for one radio station as a mutable bean: creator details, counters, playback mode
 * and state, its PlayList, image URLs and images, and live-broadcast fields. Everything is reached
 * through plain getters and setters. Only getRadioImageList and getRadioImageIds do any work: each
 * creates an empty list on first access, so neither returns null. The class implements
 * Serializable so an instance can pass whole through Java serialization. That is why the Bitmap
 * list is transient and why every other object field needs a serializable value or null.
 */
package com.fenberen.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class RadioInfo implements Serializable{

	/**
	 * Starts at 1, not 0, so a new object already reports the first page before setPage is called.
	 */
	private int page=1;
	
	
	private String creatorName;//创建人
	private String creatorImage;//创建人图片
	/**
	 * The counters below are plain ints; the setters store whatever is passed, with no range
	 * check.
	 */
	private int score;//电台积分
	private int top;//上榜电台
	private int down;//被罚电台
	private int playtimes;//播放次数
	private int favortimes;//收藏次数
	private int permission;//互动权限
	/**
	 * playmode and state default to 1 rather than Java's 0, so a RadioInfo built without setting
	 * them returns 1 from both getters.
	 */
	private int playmode=1;//播放方式
	private int state=1;//播放状态
	/**
	 * Serialized with the rest of the object, so a non-null PlayList must itself be serializable
	 * or writing a RadioInfo throws NotSerializableException.
	 */
	private PlayList playList;//对应播单
	private int newFlag;
	
	private int radioId;
	private int type;
	private String title;
	private int creatorId;
	private String annotation;
	private String info;
	private int playingListId;
	private String singer;
	private String bigImageUrl;
	private String smallImageUrl;
	private String fullImageUrl;
	/**
	 * transient keeps decoded Bitmaps out of Java serialization; after a RadioInfo is read back
	 * this field is null until getRadioImageList recreates it empty, so the images have to be
	 * loaded again.
	 */
	private transient ArrayList<Bitmap> radioImageList;
	/**
	 * Not transient, so the Integer ids survive serialization while the Bitmap list does not.
	 */
	private ArrayList<Integer> radioImageIds;
	
	private int creatorLevel;
	private int specialFlag;
	private int vipFlag;
	
	private String voiceUrl;//音频URL
	private int voiceLen;//音频长度
	private int isLive;//是否为在直播电台
	
	private boolean followDJ;
	private boolean faved;
	
	private String startLiveTime;//直播开始时间
	/**
	 * startLiveTime is held as a string, not parsed; the audience setters below store any value,
	 * and nothing ties audienceCount to audienceLimit.
	 */
	public String getStartLiveTime() {
		return startLiveTime;
	}
	public void setStartLiveTime(String startLiveTime) {
		this.startLiveTime = startLiveTime;
	}
	public int getAudienceCount() {
		return audienceCount;
	}
	public void setAudienceCount(int audienceCount) {
		this.audienceCount = audienceCount;
	}
	public int getAudienceLimit() {
		return audienceLimit;
	}
	public void setAudienceLimit(int audienceLimit) {
		this.audienceLimit = audienceLimit;
	}
	private int audienceCount;//听众个数
	private int audienceLimit;//听众上限
	
	
	private String commentUrl;//评论URL
	private int popularity;//人气
	private int comment;//评论个数
	private String updateTime;//更新时间
	/**
	 * Stored as a byte; the setter takes a byte, so callers holding an int must cast it.
	 */
	private byte creatorGender;//创建者性别
	
	/**
	 * Like playList, this list and topRadioValue are serialized with the object, so their element
	 * types need to be serializable when non-null.
	 */
	private ArrayList<ImageItem> images;//关联图片
	
	/**
	 * Its accessors are isOnline and setOnline, with the setter dropping the prefix from the field
	 * name.
	 */
	private boolean isOnline;//目前在线不在线(是否在直播)
	
	/**
	 * Kept as an int here, while RadioItem keeps its distance as a String.
	 */
	private int distance;//当前距离
	
	private int radioTotalSize;//电台数量（用于标识是否还有更多电台未加载）
	
	private TopRadio topRadioValue;//榜单信息
	
	private String localImageUrl;
	
	/**
	 * Starts false; isEdited and setEdited are the only accessors.
	 */
	private boolean isEdited=false;//是否是电台编辑的起始状态
	
	public int getRadioImageLimit() {
		return RadioImageLimit;
	}
	public void setRadioImageLimit(int radioImageLimit) {
		RadioImageLimit = radioImageLimit;
	}
	/**
	 * Capitalized field; setRadioImageLimit assigns it without this because the parameter name
	 * differs only in case.
	 */
	private int RadioImageLimit;
	
	public int getIsLive() {
		return isLive;
	}
	public void setIsLive(int isLive) {
		this.isLive = isLive;
	}
	public String getVoiceUrl() {
		return voiceUrl;
	}
	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}
	public int getVoiceLen() {
		return voiceLen;
	}
	public void setVoiceLen(int voiceLen) {
		this.voiceLen = voiceLen;
	}
	public boolean isOnline() {
		return isOnline;
	}
	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}
	public int getDistance() {
		return distance;
	}
	public void setDistance(int distance) {
		this.distance = distance;
	}
	public int getRadioTotalSize() {
		return radioTotalSize;
	}
	public void setRadioTotalSize(int radioTotalSize) {
		this.radioTotalSize = radioTotalSize;
	}
	public ArrayList<ImageItem> getImages() {
		return images;
	}
	public void setImages(ArrayList<ImageItem> images) {
		this.images = images;
	}
	public byte getCreatorGender() {
		return creatorGender;
	}
	public void setCreatorGender(byte creatorGender) {
		this.creatorGender = creatorGender;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public int getPopularity() {
		return popularity;
	}
	public void setPopularity(int popularity) {
		this.popularity = popularity;
	}
	public String getCommentUrl() {
		return commentUrl;
	}
	public void setCommentUrl(String commentUrl) {
		this.commentUrl = commentUrl;
	}
	public int getComment() {
		return comment;
	}
	public void setComment(int comment) {
		this.comment = comment;
	}
	public boolean isFollowDJ() {
		return followDJ;
	}
	public void setFollowDJ(boolean followDJ) {
		this.followDJ = followDJ;
	}
	public boolean isFaved() {
		return faved;
	}
	public void setFaved(boolean faved) {
		this.faved = faved;
	}
	public String getLocalImageUrl() {
		return localImageUrl;
	}
	public void setLocalImageUrl(String localImageUrl) {
		this.localImageUrl = localImageUrl;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public String getCreatorName() {
		return creatorName;
	}
	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}
	public String getCreatorImage() {
		return creatorImage;
	}
	public void setCreatorImage(String creatorImage) {
		this.creatorImage = creatorImage;
	}
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public int getTop() {
		return top;
	}
	public void setTop(int top) {
		this.top = top;
	}
	public int getDown() {
		return down;
	}
	public void setDown(int down) {
		this.down = down;
	}
	public int getPlaytimes() {
		return playtimes;
	}
	public void setPlaytimes(int playtimes) {
		this.playtimes = playtimes;
	}
	public int getFavortimes() {
		return favortimes;
	}
	public void setFavortimes(int favortimes) {
		this.favortimes = favortimes;
	}
	public int getPermission() {
		return permission;
	}
	public void setPermission(int permission) {
		this.permission = permission;
	}
	public int getPlaymode() {
		return playmode;
	}
	public void setPlaymode(int playmode) {
		this.playmode = playmode;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public int getNewFlag() {
		return newFlag;
	}
	public void setNewFlag(int newFlag) {
		this.newFlag = newFlag;
	}
	public PlayList getPlayList() {
		return playList;
	}
	public void setPlayList(PlayList playList) {
		this.playList = playList;
	}
	public int getRadioId() {
		return radioId;
	}
	public void setRadioId(int radioId) {
		this.radioId = radioId;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getCreatorId() {
		return creatorId;
	}
	public void setCreatorId(int creatorId) {
		this.creatorId = creatorId;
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
	public int getPlayingListId() {
		return playingListId;
	}
	public void setPlayingListId(int playingListId) {
		this.playingListId = playingListId;
	}
	public String getSinger() {
		return singer;
	}
	public void setSinger(String singer) {
		this.singer = singer;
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
	
	public String getFullImageUrl() {
		return fullImageUrl;
	}
	public void setFullImageUrl(String fullImageUrl) {
		this.fullImageUrl = fullImageUrl;
	}
	
	/**
	 * Creates and stores an empty list on first call, and again after deserialization or
	 * setRadioImageList(null). It returns the live list, so callers may add bitmaps to it directly
	 * and see them on the next call.
	 */
	public ArrayList<Bitmap> getRadioImageList() {
		if(radioImageList==null){
			radioImageList=new ArrayList<Bitmap>();
		}
		return radioImageList;
	}
	public void setRadioImageList(ArrayList<Bitmap> radioImageList) {
		this.radioImageList = radioImageList;
	}
	/**
	 * Same lazy pattern as getRadioImageList: a null field becomes a new empty list that is stored
	 * and returned, so edits through the returned list change this object.
	 */
	public ArrayList<Integer> getRadioImageIds() {
		if(radioImageIds==null){
			radioImageIds=new ArrayList<Integer>();
		}
		return radioImageIds;
	}
	public void setRadioImageIds(ArrayList<Integer> radioImageIds) {
		this.radioImageIds = radioImageIds;
	}
	public int getCreatorLevel() {
		return creatorLevel;
	}
	public void setCreatorLevel(int creatorLevel) {
		this.creatorLevel = creatorLevel;
	}
	public int getSpecialFlag() {
		return specialFlag;
	}
	public void setSpecialFlag(int specialFlag) {
		this.specialFlag = specialFlag;
	}
	public int getVipFlag() {
		return vipFlag;
	}
	public void setVipFlag(int vipFlag) {
		this.vipFlag = vipFlag;
	}
	public TopRadio getTopRadioValue() {
		return topRadioValue;
	}
	public void setTopRadioValue(TopRadio topRadioValue) {
		this.topRadioValue = topRadioValue;
	}
	public boolean isEdited() {
		return isEdited;
	}
	public void setEdited(boolean isEdited) {
		this.isEdited = isEdited;
	}
}

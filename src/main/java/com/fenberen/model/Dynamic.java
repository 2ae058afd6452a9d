package com.fenberen.model;

/**
 * One entry of a user's dynamic (action) list.
 */
public class Dynamic {

	private int userId;
	private String headProtrail;//用户头像
	private String userName;
	private String sex;
	private int vip;
	private boolean isOnline;
	private boolean isFollowed;
	private boolean isToMe;
	private int actionId;
	private String actionName;
	private String actionDesc;
	private String actionTime;
	private int actionType;
	private String distance;
	private int toId;//动态对象
	private int toType;
	private String toTitle;
	private String toSunTitle;
	private String toImageUrl;
	private String toUserSex;
	private boolean toIsOnline;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getHeadProtrail() {
		return headProtrail;
	}

	public void setHeadProtrail(String headProtrail) {
		this.headProtrail = headProtrail;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean getIsFollowed() {
		return isFollowed;
	}

	public void setIsFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}

	public boolean isToMe() {
		return isToMe;
	}

	public void setToMe(boolean isToMe) {
		this.isToMe = isToMe;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getActionDesc() {
		return actionDesc;
	}

	public void setActionDesc(String actionDesc) {
		this.actionDesc = actionDesc;
	}

	public String getActionTime() {
		return actionTime;
	}

	public void setActionTime(String actionTime) {
		this.actionTime = actionTime;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public int getToId() {
		return toId;
	}

	public void setToId(int toId) {
		this.toId = toId;
	}

	public int getToType() {
		return toType;
	}

	public void setToType(int toType) {
		this.toType = toType;
	}

	public String getToTitle() {
		return toTitle;
	}

	public void setToTitle(String toTitle) {
		this.toTitle = toTitle;
	}

	public String getToSunTitle() {
		return toSunTitle;
	}

	public void setToSunTitle(String toSunTitle) {
		this.toSunTitle = toSunTitle;
	}

	public String getToImageUrl() {
		return toImageUrl;
	}

	public void setToImageUrl(String toImageUrl) {
		this.toImageUrl = toImageUrl;
	}

	public String getToUserSex() {
		return toUserSex;
	}

	public void setToUserSex(String toUserSex) {
		this.toUserSex = toUserSex;
	}

	public boolean isToIsOnline() {
		return toIsOnline;
	}

	public void setToIsOnline(boolean toIsOnline) {
		this.toIsOnline = toIsOnline;
	}
}

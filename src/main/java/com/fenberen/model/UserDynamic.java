/*
 * Holds one user activity entry as a plain mutable bean, with ids, display strings, flags and
 * channel details. Each value has its own getter and setter that store or return the field as
 * given, with no checks, defaults or derived values.
 */
package com.fenberen.model;

/*
 * 用户动态的数据结构.
 */
public class UserDynamic {
	/** 用户id */
	private int userId;
	/** 用户头像 */
	private String headProtrail;
	/** 动态名称 */
	private String actionName;
	/** 動態內容 */
	private String actionDesc;
	/** 是否已經關注 */
	private boolean isFollowed;
	/** 性別 */
	private String sex;
	/** 主播名 */
	private String userName;
	/** 动态时间 */
	private String actionTime;
	/** 動態id */
	private int actionId;
	/** 动态类型 */
	private int actionType;
	/** 是否是主播在线 */
	private boolean isOnline;
	/**
	 * 此动态是否用户发布.
	 * 
	 * <ul>
			<li>false：其他用户发布的动态</li>
			<li>true：本用户发布的动态</li>
		</ul>
	 */
	private boolean isToMe;
	
	/**
	 * vip类型.
	 */
	private int vip;
	
	/**
	 * 频道id.
	 * 
	 */
	private int radioId;
	
	/**
	 * 频道图片.
	 * 
	 */
	private String radioProtail;
	
	/**
	 * 频道热度.
	 * 
	 */
	private int radioHottop;
	
	/**
	 * 频道标题.
	 * 
	 */
	private int radioTitle;
	
	/**
	 * 频道描述.
	 * 
	 */
	private String radioDesc;
	
	/**
	 * 用户签名.
	 * 
	 */
	private String userSigning;
	
	/**
	 * 距离.
	 */
	private String distance;
	
	/**
	 * All fields start at Java defaults (0, false or null) until a setter is called, since there
	 * is no constructor that fills them.
	 */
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

	/**
	 * The follow flag has one getter but two setters, this one and setFollowed, and both write the
	 * same field, so callers may use either.
	 */
	public boolean getIsFollowed() {
		return isFollowed;
	}

	public void setIsFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getActionTime() {
		return actionTime;
	}

	public void setActionTime(String actionTime) {
		this.actionTime = actionTime;
	}

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	/**
	 * The online and to-me flags use is-style getters and setters without the "is" prefix, unlike
	 * getIsFollowed, so bean tools will see different property names for them.
	 */
	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}
	

	/**
	 * True means the current user published this activity and false means another user did, going
	 * by the field's own description.
	 */
	public boolean isToMe() {
		return isToMe;
	}

	public void setToMe(boolean isToMe) {
		this.isToMe = isToMe;
	}

	/**
	 * The VIP type is kept as a raw int; nothing here limits its range or maps it to names.
	 */
	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public int getRadioId() {
		return radioId;
	}

	public void setRadioId(int radioId) {
		this.radioId = radioId;
	}

	public String getRadioProtail() {
		return radioProtail;
	}

	public void setRadioProtail(String radioProtail) {
		this.radioProtail = radioProtail;
	}

	public int getRadioHottop() {
		return radioHottop;
	}

	public void setRadioHottop(int radioHottop) {
		this.radioHottop = radioHottop;
	}

	/**
	 * The channel title is stored and returned as an int, not a String, so callers must pass and
	 * read a number.
	 */
	public int getRadioTitle() {
		return radioTitle;
	}

	public void setRadioTitle(int radioTitle) {
		this.radioTitle = radioTitle;
	}

	public String getRadioDesc() {
		return radioDesc;
	}

	public void setRadioDesc(String radioDesc) {
		this.radioDesc = radioDesc;
	}
	
	public String getUserSigning() {
		return userSigning;
	}

	public void setUserSigning(String userSigning) {
		this.userSigning = userSigning;
	}

	/**
	 * Distance is kept as an already formatted string; no unit or numeric parsing happens here.
	 */
	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}
}

package com.fenberen.model;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An advertisement (or a user card) of the home gallery: its image, what a click does (action
 * type and target) and, for a user card, the user shown.
 */
public class AdvItem {

	private int actionType;//点击动作类型
	private String imageUrl;
	private String localImageUrl;
	private String target;//动作目标
	private int targetType;
	private String showUrl;//弹出显示的页面
	private int width;
	private int height;
	private Bitmap bm;

	private int userId;
	private String nickname;
	private String sex;
	private String headPortrait;
	private String localHeadPortrait;
	private int distance;
	private int radioId;
	private int trackId;
	private String title;

	public AdvItem() {
	}

	/**
	 * Reads an item written by toJSONObject(), which uses the server's keys: tType, content,
	 * target and cType, and for a page to show ShowUrl with its size X and Y.
	 */
	public AdvItem(JSONObject obj) throws JSONException {
		actionType = obj.getInt("tType");
		imageUrl = obj.getString("content");
		target = obj.getString("target");
		targetType = obj.getInt("cType");
		if (!obj.isNull("ShowUrl")) {
			showUrl = obj.getString("ShowUrl");
			width = obj.optInt("X");
			height = obj.optInt("Y");
		}
	}

	/**
	 * The item under the server's keys (tType, content, target, cType), to be stored and read back
	 * by AdvItem(JSONObject).
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("tType", actionType);
		obj.put("content", imageUrl);
		obj.put("target", target);
		obj.put("cType", targetType);
		return obj;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setLocalImageUrl(String localImageUrl) {
		this.localImageUrl = localImageUrl;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}

	public String getShowUrl() {
		return showUrl;
	}

	public void setShowUrl(String showUrl) {
		this.showUrl = showUrl;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public Bitmap getBm() {
		return bm;
	}

	public void setBm(Bitmap bm) {
		this.bm = bm;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getHeadPortrait() {
		return headPortrait;
	}

	public void setHeadPortrait(String headPortrait) {
		this.headPortrait = headPortrait;
	}

	public void setLocalHeadPortrait(String localHeadPortrait) {
		this.localHeadPortrait = localHeadPortrait;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getRadioId() {
		return radioId;
	}

	public void setRadioId(int radioId) {
		this.radioId = radioId;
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
}

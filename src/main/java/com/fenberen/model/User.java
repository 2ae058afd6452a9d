package com.fenberen.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A user of the app: his account, profile, counts and state towards the logged-in user.
 */
public class User implements Serializable {

	private int userId;
	private String userName;
	private String nickName;
	private byte sex;//0男 1女
	private String image;//头像
	private ArrayList<ImageItem> images;//相册
	private String signing;//签名
	private String birthday;
	private String city;
	private String interest;
	private String email;
	private String mobileNumber;
	private String sessionId;
	private String otherCountId;//第三方帐号id
	private String otherCountType;//第三方帐号类型
	private boolean thirdPartyLogin;
	private int vip;
	private int level;
	private int gradeLevel;
	private boolean privGrade;
	private int exp;
	private int money;
	private int flowers;
	private int eggs;
	private String honourTitle;
	private int honourCount;
	private int giftCount;
	private int fansCount;
	private int followCount;
	private int favCount;
	private int radioCount;
	private int dynamicCount;
	private int commentCount;
	private int praiseCount;
	private int uploadCount;
	private int uploadLimit;
	private int userAlbumLimitCount;
	private int voiceLimit;
	private String joinTime;
	private String visitTime;
	private int distance;
	private String distanceStr;
	private UserAction userAction;
	private short liveId;
	private boolean isOnline;
	private boolean isFollowed;
	private boolean specialRelation;
	private boolean blackStatus;
	private boolean praise;
	private boolean sign;
	private boolean isLF;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public byte getSex() {
		return sex;
	}

	public void setSex(byte sex) {
		this.sex = sex;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public ArrayList<ImageItem> getImages() {
		return images;
	}

	public void setImages(ArrayList<ImageItem> images) {
		this.images = images;
	}

	public String getSigning() {
		return signing;
	}

	public void setSigning(String signing) {
		this.signing = signing;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getInterest() {
		return interest;
	}

	public void setInterest(String interest) {
		this.interest = interest;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getOtherCountId() {
		return otherCountId;
	}

	public void setOtherCountId(String otherCountId) {
		this.otherCountId = otherCountId;
	}

	public String getOtherCountType() {
		return otherCountType;
	}

	public void setOtherCountType(String otherCountType) {
		this.otherCountType = otherCountType;
	}

	public void setThirdPartyLogin(boolean thirdPartyLogin) {
		this.thirdPartyLogin = thirdPartyLogin;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getGradeLevel() {
		return gradeLevel;
	}

	public void setGradeLevel(int gradeLevel) {
		this.gradeLevel = gradeLevel;
	}

	public boolean isPrivGrade() {
		return privGrade;
	}

	public void setPrivGrade(boolean privGrade) {
		this.privGrade = privGrade;
	}

	public int getExp() {
		return exp;
	}

	public void setExp(int exp) {
		this.exp = exp;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public int getFlowers() {
		return flowers;
	}

	public void setFlowers(int flowers) {
		this.flowers = flowers;
	}

	public int getEggs() {
		return eggs;
	}

	public void setEggs(int eggs) {
		this.eggs = eggs;
	}

	public String getHonourTitle() {
		return honourTitle;
	}

	public void setHonourTitle(String honourTitle) {
		this.honourTitle = honourTitle;
	}

	public int getHonourCount() {
		return honourCount;
	}

	public void setHonourCount(int honourCount) {
		this.honourCount = honourCount;
	}

	public int getGiftCount() {
		return giftCount;
	}

	public void setGiftCount(int giftCount) {
		this.giftCount = giftCount;
	}

	public int getFansCount() {
		return fansCount;
	}

	public void setFansCount(int fansCount) {
		this.fansCount = fansCount;
	}

	public int getFollowCount() {
		return followCount;
	}

	public void setFollowCount(int followCount) {
		this.followCount = followCount;
	}

	public int getFavCount() {
		return favCount;
	}

	public void setFavCount(int favCount) {
		this.favCount = favCount;
	}

	public int getRadioCount() {
		return radioCount;
	}

	public void setRadioCount(int radioCount) {
		this.radioCount = radioCount;
	}

	public int getDynamicCount() {
		return dynamicCount;
	}

	public void setDynamicCount(int dynamicCount) {
		this.dynamicCount = dynamicCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public int getUploadCount() {
		return uploadCount;
	}

	public void setUploadCount(int uploadCount) {
		this.uploadCount = uploadCount;
	}

	public void setUploadLimit(int uploadLimit) {
		this.uploadLimit = uploadLimit;
	}

	public int getUserAlbumLimitCount() {
		return userAlbumLimitCount;
	}

	public void setUserAlbumLimitCount(int userAlbumLimitCount) {
		this.userAlbumLimitCount = userAlbumLimitCount;
	}

	public int getVoiceLimit() {
		return voiceLimit;
	}

	public void setVoiceLimit(int voiceLimit) {
		this.voiceLimit = voiceLimit;
	}

	public String getJoinTime() {
		return joinTime;
	}

	public void setJoinTime(String joinTime) {
		this.joinTime = joinTime;
	}

	public void setVisitTime(String visitTime) {
		this.visitTime = visitTime;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public String getDistanceStr() {
		return distanceStr;
	}

	public void setDistanceStr(String distanceStr) {
		this.distanceStr = distanceStr;
	}

	public UserAction getUserAction() {
		return userAction;
	}

	public void setUserAction(UserAction userAction) {
		this.userAction = userAction;
	}

	public void setLiveId(short liveId) {
		this.liveId = liveId;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isFollowed() {
		return isFollowed;
	}

	public void setFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}

	public void setSpecialRelation(boolean specialRelation) {
		this.specialRelation = specialRelation;
	}

	public boolean isBlackStatus() {
		return blackStatus;
	}

	public void setBlackStatus(boolean blackStatus) {
		this.blackStatus = blackStatus;
	}

	public boolean isPraise() {
		return praise;
	}

	public void setPraise(boolean praise) {
		this.praise = praise;
	}

	public boolean isSign() {
		return sign;
	}

	public void setSign(boolean sign) {
		this.sign = sign;
	}

	public boolean isLF() {
		return isLF;
	}

	public void setLF(boolean isLF) {
		this.isLF = isLF;
	}

	/**
	 * Takes the sex as the server writes it: "" or "0" is male (0), anything else female (1).
	 */
	public void setSex(String sex) {
		this.sex = (sex == null || sex.equals("") || sex.equals("0")) ? (byte) 0 : (byte) 1;
	}
}

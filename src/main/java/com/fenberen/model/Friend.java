package com.fenberen.model;

/**
 * A friend entry with the friend's user and his scores.
 */
public class Friend {

	private User user;
	private String title;
	private boolean isOnline;
	private int distance;
	private double score;
	private int star;
	private int listenNum;
	private int listenStar;
	private int favNum;
	private int favStar;
	private int shareNum;
	private int shareStar;
	private int trashNum;
	private int trashStar;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public int getStar() {
		return star;
	}

	public void setStar(int star) {
		this.star = star;
	}

	public int getListenNum() {
		return listenNum;
	}

	public void setListenNum(int listenNum) {
		this.listenNum = listenNum;
	}

	public int getListenStar() {
		return listenStar;
	}

	public void setListenStar(int listenStar) {
		this.listenStar = listenStar;
	}

	public int getFavNum() {
		return favNum;
	}

	public void setFavNum(int favNum) {
		this.favNum = favNum;
	}

	public int getFavStar() {
		return favStar;
	}

	public void setFavStar(int favStar) {
		this.favStar = favStar;
	}

	public int getShareNum() {
		return shareNum;
	}

	public void setShareNum(int shareNum) {
		this.shareNum = shareNum;
	}

	public int getShareStar() {
		return shareStar;
	}

	public void setShareStar(int shareStar) {
		this.shareStar = shareStar;
	}

	public int getTrashNum() {
		return trashNum;
	}

	public void setTrashNum(int trashNum) {
		this.trashNum = trashNum;
	}

	public int getTrashStar() {
		return trashStar;
	}

	public void setTrashStar(int trashStar) {
		this.trashStar = trashStar;
	}
}

package com.fenberen.model;

import java.util.ArrayList;

/**
 * A page of friends with the total count.
 */
public class FriendsList {

	private ArrayList<Friend> friendList;
	private int totalSize;

	public ArrayList<Friend> getFriendList() {
		return friendList;
	}

	public void setFriendList(ArrayList<Friend> friendList) {
		this.friendList = friendList;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}
}

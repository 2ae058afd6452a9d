/*
 * Contract implemented by FriendApiImpl for friend queries: paged friend and relation lists, one
 * friend's counters and the friend categories. Every method declares IOException and
 * iMusicException, and the paged calls take a page number and a page size.
 */
package com.fenberen.api;

import com.fenberen.iMusicException;
import com.fenberen.model.Friend;
import com.fenberen.model.FriendCategory;
import com.fenberen.model.FriendsList;
import com.fenberen.model.User;

import java.io.IOException;
import java.util.ArrayList;

// 好友接口
public interface IFriendApi {
	public ArrayList<User> queryFriends(int userId,int tUserId,int radioId,int type,int currentPageNum, int pageSize)throws IOException, iMusicException;

	public ArrayList<Friend> queryYoulinFriends(int UserId,
			int Page, int PageSize)throws IOException, iMusicException;

	public Friend queryFriendDetail(int UserId, int targetUserId)throws IOException, iMusicException;
	
	public ArrayList<FriendCategory> queryFriendCategory(int userId,int type)throws IOException, iMusicException;
	
	public FriendsList queryRelationFriends(int userId,int type,int page,int pageSize)throws IOException, iMusicException;
}

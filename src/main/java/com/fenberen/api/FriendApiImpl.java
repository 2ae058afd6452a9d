/*
 * Fetches friend and relation data with auth.do commands through HttpRequest.HttpRequest4JsonObj
 * and maps the JSON replies into User, Friend, FriendCategory and FriendsList objects. Each method
 * builds a query string, makes one request and parses the reply either itself or through
 * JsonPaser. IOException and iMusicException from the request reach the caller, but parse errors
 * are logged or printed and swallowed. Callers can therefore get null, a partly filled list, or a
 * Friend with only some counters set.
 */
package com.fenberen.api;

import com.fenberen.iMusicException;
import com.fenberen.model.Friend;
import com.fenberen.model.FriendCategory;
import com.fenberen.model.FriendsList;
import com.fenberen.model.User;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.JsonPaser;
import com.fenberen.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//好友的接口实现类
public class FriendApiImpl implements IFriendApi {

	@Override
	public ArrayList<User> queryFriends(int userId,int tUserId,int radioId,int type,int currentPageNum, int pageSize) throws IOException, iMusicException{
		

			String url = "auth.do?cmd=FriendPart&";
			String param = "UserId="+userId+"&Sort="+type+"&" +
					"TUId="+tUserId+
					"&Page="+ currentPageNum + "&PageSize=" + pageSize;
			// A radioId of 0 means no radio filter, so RadioId is appended only when nonzero.
			if(radioId!=0){
				param+="&RadioId="+radioId;
			}
			ArrayList<User> friendList = null;
			try {
				JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
						false);
				// If JsonPaser throws, the failure is logged and null is returned.
				friendList = JsonPaser.parseFriend(retObj);
			} catch (iMusicException e) {
				throw e;
			}catch (IOException e) {
				throw e;
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "queryFriends Error: url="
						+ url);
			}
			return friendList;
	}
	@Override
	public ArrayList<Friend> queryYoulinFriends(int UserId,int Page, int PageSize)throws IOException, iMusicException{
		
		String url = "auth.do?cmd=queryFriends&";
		String param ="UserId="+UserId+"&Page="+Page+"&PageSize="+PageSize;
		
		ArrayList<Friend> friendList = null;
		// The request is outside the try, so its exceptions reach the caller; a JsonPaser failure
		// only logs and returns null.
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
		try {
		    friendList = JsonPaser.parseFriend2(retObj);
			
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "queryFriends Error: url="
					+ url);
		}		
		return friendList;
	}
	
	/**
	 * Each counter sets both the number and the star field of Friend from one reply key, e.g.
	 * LikeSize 12 sets favNum and favStar to 12. The four counters are required: a missing one
	 * makes getInt throw, which is logged, and the Friend is returned with the fields set before
	 * it. Distance is optional.
	 */
	public Friend queryFriendDetail(int UserId,int targetUserId)throws IOException, iMusicException{
		Friend friend = null;
		String url = "auth.do?cmd=queryFriendDetail&";
		String param="UserId="+UserId+"&TargetUserId="+targetUserId;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
			friend = new Friend();
			friend.setFavNum(retObj.getInt("LikeSize"));
			friend.setFavStar(retObj.getInt("LikeSize"));
			friend.setListenNum(retObj.getInt("ListenedSize"));
			friend.setListenStar(retObj.getInt("ListenedSize"));
			friend.setShareNum(retObj.getInt("SharedSize"));
			friend.setShareStar(retObj.getInt("SharedSize"));
			friend.setTrashNum(retObj.getInt("DislikeSize"));
			friend.setTrashStar(retObj.getInt("DislikeSize"));
			if(!retObj.isNull("Distance")){
			friend.setDistance(retObj.getInt("Distance"));
			}
			
		} catch (iMusicException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "queryFriends Error: url="
					+ url);
		}
		return friend;
	}
	/**
	 * Builds one FriendCategory per ListItems entry, copying only present fields. A missing
	 * ListItems array or a bad entry is logged, and the categories parsed up to that point are
	 * returned.
	 */
	@Override
	public ArrayList<FriendCategory> queryFriendCategory(int userId,int type)throws IOException, iMusicException{
		String url = "auth.do?cmd=FriendCategory&";
		String param = "UserId="+userId+"&Sort="+type;
		ArrayList<FriendCategory> friendList=new ArrayList<FriendCategory>();
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			JSONArray jArray =  retObj.getJSONArray("ListItems");
			for(int i=0;i<jArray.length();i++){
				FriendCategory f = new FriendCategory();
				JSONObject json = jArray.getJSONObject(i);
				if (!json.isNull("HeadPortrait")) {
					f.setImageUrl(json.getString("HeadPortrait"));
				}
				if (!json.isNull("Type")) {
					f.setType(json.getInt("Type"));
				}
				if (!json.isNull("Title")) {
					f.setTitle(json.getString("Title"));
				}
				if (!json.isNull("Value")) {
					f.setNum(json.getString("Value"));
				}
				friendList.add(f);
			}
			return friendList;
		} catch (iMusicException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "queryFriendCategory Error: url="
					+ url);
		}
		return friendList;
	}
	@Override
	public FriendsList queryRelationFriends(int userId, int type,
			int page, int pageSize) throws IOException, iMusicException {
		
		String url="auth.do?cmd=RelationUsers&";
		FriendsList fl = new FriendsList();
		// userId is sent as both UserId and TUId, so the list concerns the caller's own relations.
		String param = "UserId=" + userId + "&TUId="+ userId + "&Page=" + page + "&PageSize=" + pageSize+"&Sort="+type;
		JSONObject retObj = HttpRequest
				.HttpRequest4JsonObj(url, param, true);
		
		try {
			if (!retObj.isNull("ListItems")) {
				JSONArray list = retObj.getJSONArray("ListItems");
				// The total count is read only for page 1; later pages leave the FriendsList total
				// at its default.
				if (page ==1) {
					int totalSize = retObj.getInt("TotalUserListSize");
					fl.setTotalSize(totalSize);
				}
				if (list != null && list.length() > 0) {
					ArrayList<Friend> friends = new ArrayList<Friend>();
					for (int i = 0; i < list.length(); i++) {
						User user = new User();
						Friend f = new Friend();
						JSONObject userObj = list.getJSONObject(i);
						// HeadPortrait, UserId and IsOnline are required; a missing one stops the
						// loop and fl is returned without a friend list.
						user.setImage(userObj.getString("HeadPortrait"));
						user.setUserId(userObj.getInt("UserId"));
						if (!userObj.isNull("Sex")) {
							// Sex "" or "0" maps to 0 and any other value to 1; an absent Sex
							// leaves the User default.
							if (userObj.getString("Sex").equals("")
									|| userObj.getString("Sex").equals("0")) {
								user.setSex((byte) 0);
							} else {
								user.setSex((byte) 1);
							}
						}
						
						// Only the value 1 marks the friend online; any other value leaves the
						// default.
						if(userObj.getInt("IsOnline")==1){
							f.setOnline(true);
						}
						
						if (!userObj.isNull("Vip")) {
							user.setVip(userObj.getInt("Vip"));
						}
						
						f.setUser(user);
						friends.add(f);
					}
					fl.setFriendList(friends);
					return fl;
				}
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
		return fl;
	}

	
}

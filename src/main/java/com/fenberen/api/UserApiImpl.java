/*
 * Implements IUserApi as a thin client over the server's HTTP JSON commands. Each method builds a
 * relative command path and a query string, sends them through HttpRequest.HttpRequest4JsonObj,
 * and maps the returned JSONObject onto model objects such as User, Friend, Dynamic, Label or
 * plain maps. Session values like the signed-in user id, IMSI and client version are read from the
 * iMusicApplication singleton rather than passed in. Favorite and tag changes have an offline
 * path: when the server rejects a change or gives no reply, the change is logged in the local
 * database. The batch-update and increment-query methods later reconcile those logs with the
 * server, and the only instance state is the message cursor used by queryMessages.
 */
package com.fenberen.api;

import android.os.Build;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.live.model.LiveUser;
import com.fenberen.model.Account;
import com.fenberen.model.Dynamic;
import com.fenberen.model.Feedback;
import com.fenberen.model.FeedbackRes;
import com.fenberen.model.Friend;
import com.fenberen.model.GiftInfo;
import com.fenberen.model.Honour;
import com.fenberen.model.HonourList;
import com.fenberen.model.ImageItem;
import com.fenberen.model.Label;
import com.fenberen.model.Location;
import com.fenberen.model.Login;
import com.fenberen.model.LoginInfo;
import com.fenberen.model.Message;
import com.fenberen.model.MyTast;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.ShareItem;
import com.fenberen.model.SyncOperationRecord;
import com.fenberen.model.User;
import com.fenberen.model.UserAction;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.JsonPaser;
import com.fenberen.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transport and server failures usually reach the caller as IOException or iMusicException, while
 * JSON read failures are caught and turned into a default, null or partly filled result, so
 * callers have to handle both kinds of outcome.
 */
public class UserApiImpl implements IUserApi {	
	/**
	 * Cursor for queryMessages: it is sent as the ID parameter and replaced by the ID in each
	 * reply, so every poll hands back the value from the previous one. It starts empty and is
	 * shared by all calls on this instance.
	 */
	private String messageId = "";
	
	/**
	 * Signs in by device IMSI, sending source, invite code, client version, the URL-encoded device
	 * model and the screen size from the application singleton, with the current epoch
	 * milliseconds as Timestamp. Returns the User built by JsonPaser.parseUser, or null when
	 * parsing throws.
	 */
	@Override
	public User login(String imsi) throws IOException, iMusicException
	{
		User user = null;
		String url = "Login?";
		String source = iMusicApplication.getInstance().getSource();
		String inviteCode = iMusicApplication.getInstance().getInviteCode();
		long timestamp = System.currentTimeMillis();
		
		int displayWidth = iMusicApplication.getInstance().getDisplayWidth();
		int displayHeigth = iMusicApplication.getInstance().getDisplayHeight();
		
		String param = "IMSI=" + imsi + 
					   "&Timestamp=" + timestamp +
					   "&Source=" + source + 
					   "&InviteCode=" + inviteCode +
					   "&ClientType=1" +
					   "&Version=" + iMusicApplication.getInstance().getVersion() +
					   "&Model=" + URLEncoder.encode(Build.MODEL) +
					   "&Width=" + displayWidth +
					   "&Height=" + displayHeigth;
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);

		// A parse failure is only logged, so the caller gets null rather than an exception; errors
		// from the request on the line above still propagate.
		try	{
			user = JsonPaser.parseUser(retObj);
		}catch (Exception e)	{
			LogUtil.d(getClass().getName(), "queryClientVersion Error: url=" + url);
		}		

		return user;
	}
	
	/**
	 * Third-party sign-in: the external id is URL-encoded while weiboType and imsi are sent as
	 * given. Unlike login(imsi), the result starts as a new empty User, so a parse failure returns
	 * that empty object instead of null.
	 */
	@Override
	public User login2(String weiboId, String weiboType, String imsi) throws IOException, iMusicException
	{
		User user = new User();
		String url = "LoginForThirdParty?";
		long timestamp = System.currentTimeMillis();
		
		int displayWidth = iMusicApplication.getInstance().getDisplayWidth();
		int displayHeigth = iMusicApplication.getInstance().getDisplayHeight();
		
		String param = "Id=" + URLEncoder.encode(weiboId) + 
					   "&Timestamp=" + timestamp +
					   "&ThirdPartyType=" + weiboType +
					   "&IMSI=" + imsi +
					   "&ClientType=1" +
					   "&Version=" + iMusicApplication.getInstance().getVersion() +
					   "&Model=" + URLEncoder.encode(Build.MODEL) +
					   "&Width=" + displayWidth +
					   "&Height=" + displayHeigth;
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);

		try	
		{
			user = JsonPaser.parseUser(retObj);
		}
		catch (Exception e) 
		{
			LogUtil.d(getClass().getName(), "queryClientVersion Error: url=" + url);
		}		

		return user;
	}
	
	/**
	 * Username sign-in with the fixed AccountType=3; the name is URL-encoded, the auth string is
	 * sent as given and IMSI comes from the application. A parse error prints its stack trace and
	 * leaves the result null.
	 */
	@Override
	public User login(String name, String pwd) throws IOException, iMusicException
	{
		User user = null;
		String url = "UserNameLogin?";
		String param = "UserName=" + URLEncoder.encode(name) +
					   "&AuthStr=" + pwd +
					   "&IMSI=" + iMusicApplication.getInstance().getImsi() +
					   "&ClientType=1"+
					   "&Version=" + iMusicApplication.getInstance().getVersion() +
					   "&Model=" + URLEncoder.encode(Build.MODEL) +
					   "&AccountType=3";
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);

		try	{
			user = JsonPaser.parseUser(retObj);
		}catch (Exception e)	{
			e.printStackTrace();
		}	
		
		return user;
	}

	/**
	 * Loads the profile of userId as seen by the signed-in user, who is sent as UserId while the
	 * target goes in TUId. Fields are copied one by one into a fresh User whose id comes from the
	 * argument, not the reply. IOException and iMusicException are rethrown; any other exception
	 * stops at the failing field and returns the partly filled User, so later fields keep their
	 * defaults.
	 */
	@Override
	public User queryUserInfoById(int userId) throws IOException, iMusicException
	{
		User user = new User();
		String url = "auth.do?cmd=queryUserInfo&";
		String param = "UserId=" + iMusicApplication.getInstance().getUserId() +
					   "&TUId=" + userId;
		
        try {
        	
        	JSONObject obj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			user.setUserId(userId);
			user.setNickName(obj.getString("NickName") == null ? "" : obj.getString("NickName"));			
			user.setMobileNumber(obj.getString("UserPhoneNum") == null ? "" : obj.getString("UserPhoneNum"));
			user.setInterest(obj.getString("Interest") == null ? "" : obj.getString("Interest"));
			// Sex maps "" or "0" to 0 and any other value to 1; when Sex is missing or JSON null
			// the User keeps its default.
			if (!obj.isNull("Sex")) {
				if(obj.getString("Sex").equals("") || obj.getString("Sex").equals("0"))user.setSex((byte) 0);
				else user.setSex((byte) 1);
			}
			user.setBirthday(obj.getString("Birthday") == null ? "" : obj.getString("Birthday"));
			user.setCity(obj.getString("City") == null ? "" : obj.getString("City"));
			user.setSigning(obj.getString("Signing") == null ? "" : obj.getString("Signing"));
			user.setImage(obj.getString("HeadPortrait") == null ? "" : obj.getString("HeadPortrait"));
			
			// isNull is true for both a missing key and JSON null, so each of these counters falls
			// back to 0 in either case.
			user.setFansCount(obj.isNull("FollowerCount") ? 0 : obj.getInt("FollowerCount"));
			user.setFollowCount(obj.isNull("FriendCount") ? 0 : obj.getInt("FriendCount"));
			user.setRadioCount(obj.isNull("PRadioCount") ? 0 : obj.getInt("PRadioCount"));
			
			user.setDynamicCount(obj.isNull("Notices") ? 0 : obj.getInt("Notices"));
			user.setCommentCount(obj.isNull("Comments") ? 0 : obj.getInt("Comments"));
			user.setFavCount(obj.isNull("Radiofavors") ? 0 : obj.getInt("Radiofavors"));
			user.setMoney(!obj.isNull("UserScore") ? obj.getInt("UserScore") : 0);
			user.setEmail(obj.isNull("Email") ? "" : obj.getString("Email"));
			
			// Praise is true only when IsPraise is the integer 1; a missing key or any other
			// number gives false.
			if(obj.isNull("IsPraise") || obj.getInt("IsPraise")!=1) user.setPraise(false);
			else user.setPraise(true);
			
			if(!obj.isNull("PraiseCount")) user.setPraiseCount(obj.getInt("PraiseCount"));
			if(!obj.isNull("Flowers")) user.setFlowers(obj.getInt("Flowers"));
			if(!obj.isNull("Eggs")) user.setEggs(obj.getInt("Eggs"));
			
			if (!obj.isNull("UserAlbumList")) {
				ArrayList<ImageItem> imageList = JsonPaser.parseImageList(obj.getJSONArray("UserAlbumList"));
				user.setImages(imageList);
			}
			
			// GiftCount is read as a string and parsed, so a non-numeric value throws here and
			// ends the field copying for this user.
			if(!obj.isNull("GiftCount")) user.setGiftCount(Integer.valueOf(obj.getString("GiftCount")));
			if(!obj.isNull("EXP")) user.setExp(obj.getInt("EXP"));
			if(!obj.isNull("Level")) user.setLevel(obj.getInt("Level"));
			// Online and followed flags compare the string form with "1", so a numeric 1 in the
			// JSON also matches because getString converts numbers to text.
			if (obj.isNull("IsOnline") || !"1".equalsIgnoreCase(obj.getString("IsOnline"))) {
				user.setOnline(false);
			} else {
				user.setOnline(true);
			}
			if (!obj.isNull("IsFollowed") && "1".equalsIgnoreCase(obj.getString("IsFollowed"))) {
				user.setFollowed(true);
			} else {
				user.setFollowed(false);
			}
			if(!obj.isNull("VIP"))user.setVip(obj.getInt("VIP"));
			if(!obj.isNull("RVIL")) user.setVoiceLimit(obj.getInt("RVIL"));//获取播放限制
			if(!obj.isNull("Distance"))user.setDistance(obj.getInt("Distance"));
			if(!obj.isNull("UserName"))user.setUserName(obj.getString("UserName"));
			if(!obj.isNull("HonourCount")) user.setHonourCount(obj.getInt("HonourCount"));//勋章数量
			if(!obj.isNull("UploadCount")) user.setUploadCount(obj.getInt("UploadCount"));
			if(!obj.isNull("UploadLimit")) user.setUploadLimit(obj.getInt("UploadLimit"));
			if(!obj.isNull("ThirdPartyId")) user.setOtherCountId(obj.getString("ThirdPartyId"));
			// ThirdPartyType falls back to "0" when absent, while ThirdPartyId is simply left
			// unset.
			if(!obj.isNull("ThirdPartyType")) user.setOtherCountType(obj.getString("ThirdPartyType"));
			else user.setOtherCountType("0");
			
			// The privilege flag is only ever set to true, for the value 1; other values leave the
			// User's default.
			if(!obj.isNull("PrivGrade"))//特权用户判断
			{
				if(obj.getInt("PrivGrade")==1) user.setPrivGrade(true);
			}
			
			// Blacklist, special-relation and sign-in flags are each set explicitly on every path,
			// true only for the string "1", so none of them keeps a stale default.
			if(!obj.isNull("IsBlacklist")){
				if(obj.getString("IsBlacklist").equals("1")) user.setBlackStatus(true);
				else user.setBlackStatus(false);
			}
			else{
				user.setBlackStatus(false);
			}
			
			if(!obj.isNull("IsSpecialRelation")){//是否特别单向关注
				if(obj.getString("IsSpecialRelation").equals("1")) user.setSpecialRelation(true);
				else user.setSpecialRelation(false);
			}
			else{
				user.setSpecialRelation(false);
			}
			
			if(!obj.isNull("IsSignIn")){//是否今日签到
				if(obj.getString("IsSignIn").equals("1")) user.setSign(true);
				else user.setSign(false);
			}
			else{
				user.setSign(false);
			}
			
			if(!obj.isNull("GradeLevel")){//乐豆等级
				user.setGradeLevel(obj.getInt("GradeLevel"));
			}
			
			if(!obj.isNull("HonourTitle")){//当前荣誉
				user.setHonourTitle(obj.getString("HonourTitle"));
			}
			
			if(!obj.isNull("UserAlbumLimitCount")){//相册上限
				user.setUserAlbumLimitCount(obj.getInt("UserAlbumLimitCount"));
			}
        }catch(iMusicException e){
        	throw e;
        }catch(IOException e){
			throw e;
		}catch (Exception e) {
			LogUtil.d(getClass().getName(), "queryClientVersion Error: url=" + url);
		}
		return user;
	}
	
	/**
	 * Sends the whole editable profile in one modifyUserInfo call: each text field is URL-encoded
	 * with null sent as an empty value, and the photo album is serialized as JSON into UserAlbums.
	 * Returns true unless an exception other than iMusicException occurs; the reply's content is
	 * not inspected.
	 */
	@Override
	public boolean saveUserInfo(User user) throws IOException, iMusicException
	{
		String url = "auth.do?cmd=modifyUserInfo&";
		StringBuilder sb = new StringBuilder();
		
		sb.append("Interest="+URLEncoder.encode(user.getInterest() ==null ? "" : user.getInterest()));
		sb.append("&NickName="+URLEncoder.encode(user.getNickName() ==null ? "" : user.getNickName()));
		sb.append("&UserPhoneNum="+URLEncoder.encode(user.getMobileNumber() ==null ? "" : user.getMobileNumber()));
		sb.append("&HeadPortrait="+URLEncoder.encode(user.getImage() ==null ? "" : user.getImage()));
		// The byte is turned into its decimal text before encoding, e.g. a sex of 1 is sent as
		// Sex=1.
		sb.append("&Sex="+URLEncoder.encode(""+user.getSex()));
		sb.append("&Birthday="+URLEncoder.encode(user.getBirthday() ==null ? "" : user.getBirthday()));
		sb.append("&City="+URLEncoder.encode(user.getCity() ==null ? "" : user.getCity()));
		sb.append("&Signing="+URLEncoder.encode(user.getSigning() ==null ? "" : user.getSigning()));
		sb.append("&Email="+URLEncoder.encode(user.getEmail() ==null ? "" : user.getEmail()));
		
		boolean result = true;
		try
		{
			JSONObject obj = new JSONObject();
			JSONArray imageList = new JSONArray();
			
			// Each album image becomes an object with small and big URLs, its state and a 1-based
			// SN in list order, so three images get SN "1", "2" and "3".
			if(user.getImages() != null && user.getImages().size() > 0)
			{
				for(int i=0;i<user.getImages().size();i++)
				{
					JSONObject image = new JSONObject();
					image.put("SmallImage", user.getImages().get(i).getSmallImageUrl());
					image.put("BigImage", user.getImages().get(i).getBigImageUrl());
					image.put("ImageState",user.getImages().get(i).getImageState());
					image.put("SN",""+(i+1));
					imageList.put(image);
				}
				obj.put("UserAlbumList",imageList);
			}
			else
			{
				// A null or empty album still sends the key with an empty array, producing
				// {"UserAlbumList":[]}.
				obj.put("UserAlbumList",imageList);
			}
			
			// The JSON text is URL-encoded so it travels as a single parameter value.
			sb.append("&UserAlbums="+URLEncoder.encode(obj.toString()));
			
			HttpRequest.HttpRequest4JsonObj(url, sb.toString(),false);
		}
		catch(iMusicException e){
			throw e;
		}catch(Exception e){
			LogUtil.d(getClass().getName(), "queryClientVersion Error: url=" + url);
			result = false;
		}
		return result;
	}
	
	/**
	 * Reports a playback action with current and previous radio and track ids, played times, the
	 * action code, device details and creator info. Title, creator and image URL are URL-encoded
	 * with null sent empty, and location defaults to X=0&Y=0. Each reply field is read in its own
	 * try, so one missing key does not hide the others.
	 */
	@Override
	public FeedbackRes feedback(Feedback feedback) throws IOException, iMusicException
	{
		FeedbackRes res = new FeedbackRes();
		String url = "auth.do?cmd=actionFeedback&";
		String encTitle = (feedback.getTitle() == null) ? "" : URLEncoder.encode(feedback.getTitle());
		String encCreator = (feedback.getCreator() == null) ? "" : URLEncoder.encode(feedback.getCreator());
		String encUrl = (feedback.getImageUrl() == null) ? "" : URLEncoder.encode(feedback.getImageUrl());
		String locationParam = "&X=0&Y=0";
		// Y carries the latitude and X the longitude.
		if(feedback.getLocation() != null) 
			locationParam = "&Y=" + feedback.getLocation().getLatitude() + "&X=" + feedback.getLocation().getLongitude();
		
		String param = "ClientType=1&UserId=" + feedback.getUserId() +
					   "&RadioId=" + feedback.getRadioId() +
					   "&TrackId=" + feedback.getTrackId() +
					   "&PlayedTime=" + feedback.getPlayedTime() +
					   "&PrePlayedTime=" + feedback.getPrePlayedTime() +
					   "&PreRadioId=" + feedback.getPreRadioId() +
					   "&PreTrackId=" + feedback.getPreTrackId() +
					   "&Action=" + feedback.getAction() +
					   "&IMSI=" + feedback.getIMSI() +
					   "&CellID=" + feedback.getCellID() +
					   "&PhoneNum=" + feedback.getPhoneNum() +
					   "&Creator=" + encCreator +
					   "&Title=" + encTitle +
					   "&ImageUrl=" + encUrl +
					   locationParam;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		
		try	{
			// Boolean.valueOf is true only for the text "true" in any letter case; any other value
			// gives false.
			res.setHasMessage(Boolean.valueOf(retObj.getString("IsHaveNewMessage")));
		}
		catch (Exception e){
			res.setHasMessage(false);
		}
		try {
			// Result must be exactly "0" for success; any other value, or a missing key, gives
			// false.
			if(0 == retObj.getString("Result").compareToIgnoreCase("0")){
				res.setResult(true);
			} else{
				res.setResult(false);
			}
		} catch (Exception e) 
		{
			res.setResult(false);
		}
		
		try
		{
			// When AddExp is missing the result keeps its default and the exception is only
			// printed.
			res.setAddExp(retObj.getInt("AddExp"));
		}catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Fetches nearby shares grouped into sessions: each FeedbacksList entry becomes one inner
	 * list, empty when it has no FeedbackList, so outer positions follow the reply's order.
	 * location must not be null, since its coordinates are read before the request. Any parse
	 * error drops everything and returns null; transport and server errors propagate.
	 */
	@Override
	public ArrayList<ArrayList<ShareItem>> queryFeedbackSession(int userId, String cellId, Location location, double range, int lastUid,
			int page, int pageSize) throws IOException, iMusicException
	{
		ArrayList<ArrayList<ShareItem>> retList = new ArrayList<ArrayList<ShareItem>>();
		String url = "auth.do?cmd=queryFeedbackOneRange&";
		String locationParam = "&Y=" + location.getLatitude() + "&X=" + location.getLongitude() 
				                 + "&LastUId=" + lastUid + "&Page=" + page + "&Pagesize=" + pageSize;
		String rangeParam = "&Range=" + range;
		// Limit is fixed at 20 and is sent alongside the Page and Pagesize paging values.
		String param = "UserId=" + userId + "&CellID=" + cellId + locationParam + rangeParam + "&Limit=20";

		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);

		try	{
			JSONArray feedbacksList = retObj.getJSONArray("FeedbacksList");
			for (int j=0; j < feedbacksList.length(); j++)
			{
				ArrayList<ShareItem> shareList = new ArrayList<ShareItem>();
				JSONObject tmpObj = (JSONObject) feedbacksList.get(j);
				if(tmpObj.isNull("FeedbackList"))
				{
					retList.add(shareList);
				}
				else
				{
					ArrayList<Feedback> list = JsonPaser.parseFeedbackList(tmpObj.getJSONArray("FeedbackList"));
					if (null != list && list.size() > 0)
					{
						for (int i=0; i < list.size(); i++)
						{
							Feedback feedback = list.get(i);
							// Each Feedback is copied into a PlayListItem for playback and wrapped
							// in a ShareItem that carries the sharer's id, phone, nickname,
							// third-party details, sex and VIP value.
							ShareItem item = new ShareItem();
							PlayListItem playListItem = new PlayListItem();
			
							playListItem.setTrackId(feedback.getTrackId());
							playListItem.setTitle(feedback.getTitle());
							playListItem.setCreator(feedback.getCreator());
							playListItem.setSmallImageUrl(feedback.getImageUrl());
							playListItem.setBigImageUrl(feedback.getBigImageUrl());
							playListItem.setFullLocation(feedback.getMusicUrl());
							playListItem.setHasLrc(feedback.isHasLrc());
							playListItem.setHighQuality(feedback.isHighQuality());
							playListItem.setFullLocation(feedback.getFullLocation());
							playListItem.setSource(feedback.getSource());
							playListItem.setSourceType(feedback.getSourceType());
							item.setItem(playListItem);					
							item.setSharerId(feedback.getUserId());
							item.setSharerTel(feedback.getPhoneNum());
							item.setSharerName(feedback.getNick());
							item.setThirdPartyId(feedback.getThirdPartyId());
							item.setThirdPartyType(feedback.getThirdPartyType());
							item.setIsThirdPartyLogin(feedback.getIsThirdPartyLogin());
							item.setSharerSex(feedback.getSex());
							item.setRadioId(feedback.getRadioId());
							item.setVip(feedback.getVip());
							// Distance arrives as decimal text and is truncated toward zero, e.g.
							// "152.8" becomes 152; a null, empty or unparsable value gives -1.
							try {
								String distance = feedback.getDistance();
								if (distance != null && distance.length() > 0) {
									int dis = (int) Double.parseDouble(distance);
									item.setDistance(dis);
								} else {
									item.setDistance(-1);
								}
							} catch (Exception e) {
								item.setDistance(-1);
							}
							
							item.setUserSignature(feedback.getUserSignature());
							
							shareList.add(item);
						}
					}
					retList.add(shareList);
				}
			}
		} catch(Exception e)
		{
			LogUtil.d(getClass().getName(), "queryFeedbackSession Error: url=" + url);
			retList = null;
		}

		return retList;
	}
	
	/**
	 * Adds a track to the server favorites and returns true when Result is "0". If the server
	 * answers with another Result, or no reply object is obtained, the add is recorded with
	 * logAddFavoriteOperation so the local operation log still holds it for a later sync.
	 */
	@Override
	public boolean addToFavorite(int trackId) throws IOException, iMusicException
	{
		boolean result=false;
		String url = "auth.do?cmd=addMusicToFavorities&";
		String param = "ClientType=1" +
					   "&TrackId=" + trackId;
		JSONObject retObj = null;
		
		// IOException is rethrown, but the finally block runs first, so a failed request is logged
		// locally before the exception leaves.
		try {
			retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			
			if(0 == retObj.getString("Result").compareToIgnoreCase("0"))
			{
				result = true;
			}
			else
			{
				//记录本地操作
				iMusicApplication.getInstance().getDatabaseInterface().logAddFavoriteOperation(trackId);
			}
		} 
		catch (JSONException e) {
			LogUtil.e(getClass().getName() ,"", e);			
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			LogUtil.e(getClass().getName() ,"", e);
		}
		finally 
		{
			// retObj stays null only when the request itself threw; a rejected reply is logged in
			// the else branch instead, so each call logs the add at most once.
			if (null == retObj) {
				//记录本地操作
				iMusicApplication.getInstance().getDatabaseInterface().logAddFavoriteOperation(trackId);
			}
		}
		
		return result;
	}
	
	/**
	 * Mirror of addToFavorite for removal: success also deletes any pending local add record for
	 * the track, while a rejection or a missing reply logs a local remove operation.
	 */
	@Override
	public boolean removeFromFavorite(int trackId) throws IOException, iMusicException
	{
		boolean result=false;
		String url = "auth.do?cmd=removeMusicFromFavorities&";
		String param = "ClientType=1" +
					   "&TrackId=" + trackId;
		JSONObject retObj = null;
		try {			
			retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			
			if(0 == retObj.getString("Result").compareToIgnoreCase("0"))
			{
				//若存在相关添加收藏的操作记录，则删除此条记录
				iMusicApplication.getInstance().getDatabaseInterface().removeFavoriteOperationHistory(trackId);
				result= true;
			}
			else
			{
				//记录本地操作
				iMusicApplication.getInstance().getDatabaseInterface().logRemoveFavoriteOperation(trackId);
			}
		}
		catch (JSONException e) {
			LogUtil.e(getClass().getName() ,"", e);
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e) {			
			LogUtil.e(getClass().getName() ,"", e);						
		}
		finally
		{
			// Same at-most-once rule as in addToFavorite: this branch covers requests that
			// produced no reply object.
			if (null == retObj) {
				//记录本地操作
				iMusicApplication.getInstance().getDatabaseInterface().logRemoveFavoriteOperation(trackId);
			}
		}
		return result;
	}
	
	/**
	 * Fetches one page of favorites, with lyrics requested through ReturnLRC=1 or left out through
	 * ReturnLRC=0. When ListSize is "0" an empty PlayList is returned; otherwise the array is
	 * parsed and TotalPlayListSize attached. Parse errors give null, transport and server errors
	 * propagate.
	 */
	@Override
	public PlayList queryFavorite(int page, int pageSize, boolean retLrc) throws IOException, iMusicException
	{
		String url = "auth.do?cmd=queryRadioFavorities&";
		String param = "Page=" + page + "&Pagesize=" + pageSize;
		if(retLrc)
		{
			param += "&ReturnLRC=1";
		}
		else 
		{
			param += "&ReturnLRC=0";
		}
	
		PlayList returnedPlayList = new PlayList();
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			// ListSize is compared as the exact text "0", so an empty list is detected before any
			// array is read.
			if (!"0".equals(retObj.getString("ListSize"))) {
				JSONArray playListArray = retObj.getJSONArray("PlayList");

				// 获取收藏总数量
				returnedPlayList = JsonPaser.parsePlayList(playListArray);
				// The total comes as text and is parsed, so a non-numeric value lands in the catch
				// below and the result becomes null.
				int totalPlayListSize = Integer.parseInt(retObj.getString("TotalPlayListSize"));
				returnedPlayList.setTotalPlayListSize(totalPlayListSize);
			}
		}
		catch(iMusicException e){
			throw e;
		}catch(IOException e){
			throw e;
		}catch (Exception e)	{
			LogUtil.d(getClass().getName(), "queryFavorite Error: url=" + url);
			LogUtil.e(getClass().getName() ,"", e);						
			returnedPlayList = null;
		}
		

		return returnedPlayList;
	}
	
	/**
	 * Sends a caller-built query string as is; returns true only when Result is "0", false for any
	 * other value or a missing key.
	 */
	@Override
	public boolean sendMessage(String param) throws IOException, iMusicException
	{
		boolean result = false;
		String url = "auth.do?cmd=sentMessage&";		
		
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		
		try{
			if(0 == object.getString("Result").compareToIgnoreCase("0"))
			{
				result = true;
			}
		}catch(Exception e){
			result = false;
		}
		
		
		return result;
	}
	
	/**
	 * Polls for instant messages from the configured IM server when one is set, otherwise from the
	 * main server's fetchMessage command. The base is passed separately through the six-argument
	 * form of HttpRequest4JsonObj. Returns the parsed list, or null when the reply cannot be read.
	 */
	@Override
	public ArrayList<Message> queryMessages(int userId) throws IOException, iMusicException
	{
		String server = "";
		if(iMusicApplication.getInstance().getProperties() != null 
				&& iMusicApplication.getInstance().getProperties().getImServer() != null
				&& iMusicApplication.getInstance().getProperties().getImServer().length() > 0)
		{
			server = iMusicApplication.getInstance().getProperties().getImServer();
		}
		else
		{
			server = iMusicApplication.getInstance().getServer() + "auth.do?cmd=fetchMessage&";
		}
		String url = "?";
		String param = "UserId=" + userId +
					   "&ID=" + messageId;
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(server , url, param,
				10000, 600000, false);
		
		ArrayList<Message> list = null;
		try {
			// The cursor is stored before IMList is parsed, so a reply whose list fails to parse
			// still advances messageId while the method returns null.
			messageId = retObj.getString("ID");
			JSONArray IMList = retObj.getJSONArray("IMList");
			list = JsonPaser.parseIMList(IMList);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "queryMessage Error: url=" + url);
		}

		return list;
	}
	
	/**
	 * Returns the server's Result as an int, or -1 when it is missing or not numeric.
	 */
	@Override
	public int modifyNickName(String nickname) throws IOException, iMusicException
	{
		String url = "auth.do?cmd=modifyNickName&";
		String param = "NickName=" + URLEncoder.encode(nickname);
		
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		
		int i = -1;
		try{
			i = Integer.parseInt(object.getString("Result"));
		}catch(Exception e){
						
		}
		
		return i;
	}
	
	/**
	 * Same contract as modifyNickName: the Result code as an int, or -1 when it cannot be read.
	 */
	@Override
	public int modifyMobileNumber(String mobileNumber) throws IOException, iMusicException
	{
		String url = "auth.do?cmd=phoneNumModify&";
		String param = "UserPhoneNum=" + URLEncoder.encode(mobileNumber);
		
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		
		int i = -1;
		try{
			i = Integer.parseInt(object.getString("Result"));
			
		}catch(Exception e){
			
		}
		
		return i;
	}

	/**
	 * Tags several tracks in one call, pairing trackId[i] with tagName[i]. Null arrays or
	 * different lengths return false with no request; tagId is read at the same positions for
	 * local logging. Every exception, including transport failures, is swallowed here, so the only
	 * outcomes are true or false.
	 */
	@Override
	public boolean addMusicTag(int[] trackId, String[] tagName, int[] tagId) throws IOException, iMusicException {
		boolean result = false;
		String url = "auth.do?cmd=createUserMusicTag&";
		if(trackId == null || tagName == null || trackId.length != tagName.length)
			return result;
						
		StringBuilder sb = new StringBuilder("ClientType=1"+"&UserId="+iMusicApplication.getInstance().
						getUserId()+"&TrackId=");
		// Values are pipe-joined with a trailing pipe, e.g. tracks 12 and 34 with tags a and b
		// give TrackId=12|34|&Tag=a|b|.
		for(int i=0;i<trackId.length;i++)
		{
			sb.append(trackId[i]+"|");
		}
		sb.append("&Tag=");
		for(int i=0;i<trackId.length;i++)
		{
			// Each tag is URL-encoded on its own so the pipe separators stay literal.
			sb.append(URLEncoder.encode(tagName[i]));
			sb.append("|");
		}
		
		JSONObject  retObj = null;
		try {
			retObj = HttpRequest.HttpRequest4JsonObj(url, sb.toString(), false);
			
			if(0 == retObj.getString("Result").compareToIgnoreCase("0"))
			{
				result = true;
			}
			else//记录本地操作
			{
				// A rejected reply logs every track-tag pair locally for a later batch sync.
				for (int i=0; i<trackId.length; i++)
				{
					iMusicApplication.getInstance().getDatabaseInterface().logAddLabelOperation(
							trackId[i], tagId[i], tagName[i]);
				}
			}
		} 
		catch (Exception e) {
						
		} 
		finally
		{
			// Only requests that produced no reply reach this branch, so each pair is logged at
			// most once per call.
			if (null == retObj)//记录本地操作
			{					
				for (int i=0; i<trackId.length; i++)
				{
					iMusicApplication.getInstance().getDatabaseInterface().logAddLabelOperation(
							trackId[i], tagId[i], tagName[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Removes a tag from several tracks: every track id is sent pipe-joined, while Tag carries
	 * only tagName[0]. On success the local log entry for tagId[0] and tagName[0] is removed; a
	 * rejection or a failed request logs a removal for every position.
	 */
	@Override
	public boolean removeMusicTag(int[] trackId, String[] tagName, int[] tagId) throws IOException, iMusicException {
		boolean result = false;
		String url = "auth.do?cmd=removeUserMusicTag&";
		if(trackId == null || tagName == null || trackId.length != tagName.length)
			return result;
						
		StringBuilder sb = new StringBuilder("ClientType=1"+"&UserId="+iMusicApplication.getInstance().
						getUserId()+"&TrackId=");
		for(int i=0;i<trackId.length;i++)
		{
			sb.append(trackId[i]+"|");
		}
		sb.append("&Tag="+URLEncoder.encode(tagName[0]));
		
		JSONObject retObj = null;
		try {
			retObj = HttpRequest.HttpRequest4JsonObj(url, sb.toString(), false);
			
			if(0 == retObj.getString("Result").compareToIgnoreCase("0"))
			{
				// 同时对本地的提交操作记录进行清理
				iMusicApplication.getInstance().getDatabaseInterface().removeLabelOperationHistory(tagId[0], tagName[0]);
				result = true;
			}
			else//记录本地操作
			{
				for (int i=0; i<trackId.length; i++)
				{
					iMusicApplication.getInstance().getDatabaseInterface().logRemoveLabelOperation(
							trackId[i], tagId[i], tagName[i]);
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		} 
		finally
		{
			if (null == retObj)//记录本地操作
			{					
				for (int i=0; i<trackId.length; i++)
				{
					iMusicApplication.getInstance().getDatabaseInterface().logRemoveLabelOperation(
							trackId[i], tagId[i], tagName[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the signed-in user's tags for one track, or null when Tag is empty or missing, or on
	 * any error, transport failures included.
	 */
	@Override
	public String[] queryMusicTag(int trackId) throws IOException, iMusicException {
		String url = "auth.do?cmd=queryUserMusicTag&";
		String param = "UserId=" + iMusicApplication.getInstance().getUserId() +
		   						"&TrackId=" + trackId; 
		
		String[] retTags = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			String s = null;
			if(retObj.getString("Tag")==null)
			{
				s = null;
			}
			else
			{
				s = retObj.getString("Tag");
			}
			
			if(s!=null && s.length() > 0)
			{
				// The pipe is escaped because split takes a regex; trailing empty pieces are
				// dropped, so both "rock|live" and "rock|live|" give two tags.
				retTags = s.split("\\|");
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);			
		}
		return retTags;
	}
	
	/**
	 * Reads the server's favorite changes as SyncOperationRecords: State "0" becomes delete, "1"
	 * becomes add, and any other value leaves the operation unset. Returns null both when
	 * IncrementListSize is 0 and on any parse error, so the result alone does not tell them apart.
	 */
	@Override
	public ArrayList<SyncOperationRecord<PlayListItem>> queryServerFavoriteIncrement() throws IOException, iMusicException {
		ArrayList<SyncOperationRecord<PlayListItem>> list = null;
		// The command has no trailing &; the parameter string starts with & instead.
		String url = "auth.do?cmd=queryFavorIncrement";
		String param = "&ClientType=1";
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		
		try {
			int count = retObj.getInt("IncrementListSize");
			if (count != 0) {
				JSONArray incrementList = retObj.getJSONArray("IncrementList");
				
				// UpdateTime is parsed with this pattern in the device's default time zone, e.g.
				// "2020-01-02 03:04:05"; a different layout throws and the whole list becomes
				// null.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				list = new ArrayList<SyncOperationRecord<PlayListItem>>();
				
				for(int i=0;i<incrementList.length();i++)
				{
					SyncOperationRecord<PlayListItem> syncOperationRecord = new SyncOperationRecord<PlayListItem>();
					
					JSONObject incrementRecord = (JSONObject) incrementList.get(i);
					
					PlayListItem playListItem = new PlayListItem();
					playListItem.setTrackId(Integer.parseInt(incrementRecord.getString("TrackId")));
					playListItem.setCreator(incrementRecord.getString("Singer"));
					playListItem.setTitle(incrementRecord.getString("Title"));
					syncOperationRecord.setOperatedObject(playListItem);
					
					String operation = incrementRecord.getString("State");
					if ("0".equals(operation)) {							
						syncOperationRecord.setOperation("delete");
					} else if ("1".equals(operation)) {
						syncOperationRecord.setOperation("add");
					}
					
					String operationTime = incrementRecord.getString("UpdateTime");
					Date date = dateFormat.parse(operationTime);
					syncOperationRecord.setOperatedTime(date);
					
					list.add(syncOperationRecord);							
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "queryServerFavoriteIncrement Error: url=" + url);
			LogUtil.e(getClass().getName(), "", e);	
			
			list = null;
		}
		
		return list;
	}

	/**
	 * Pushes pending local adds and deletes in one call. Both arrays must be non-null or false is
	 * returned without a request; an empty array sends an empty list.
	 */
	@Override
	public boolean batchUpdateServerFavorite(Integer[] addedTrackId, Integer[] deletedTrackId) throws IOException, iMusicException {
		boolean result = false;
		String url = "auth.do?cmd=updateFavorIncrementBatch";
		
		if (addedTrackId == null || deletedTrackId == null)
			return result;
		
		StringBuilder param = new StringBuilder();
		param.append("&ClientType=1");
		param.append("&Add=");
		for (int i=0; i < addedTrackId.length; i++) {
			// Ids are pipe-joined with a trailing pipe, e.g. added {5, 7} and nothing deleted
			// gives &Add=5|7|&Delete=.
			param.append(addedTrackId[i] + "|");
		}
		param.append("&Delete=");
		for (int i=0; i < deletedTrackId.length; i++) {
			param.append(deletedTrackId[i] + "|");
		}
		
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param.toString(), false);
		
		try	{
			if(0 == object.getString("Result").compareToIgnoreCase("0"))
			{				
				// The whole local favorite operation table is cleared, not just the ids sent in
				// this call.
				iMusicApplication.getInstance().getDatabaseInterface().clearFavoriteOperationTableData();
				
				result = true;
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);	
		}
		
		return result;
	}
	
	/**
	 * Reads the server's tag changes like queryServerFavoriteIncrement, marking each Label as
	 * coming from the server with "S", keeping TrackId as the record's extra and parsing
	 * CreateTime. As a side effect, a track not yet in local favorites is added there from the
	 * record's Singer and Title. Returns null when the count is 0 or on any parse error.
	 */
	@Override
	public ArrayList<SyncOperationRecord<Label>> queryServerTagIncrement() throws IOException, iMusicException {
		ArrayList<SyncOperationRecord<Label>> returnRecords = null;
		String url = "auth.do?cmd=queryUserTagIncrement";
		String param = "&ClientType=1";
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		
		try {
			int count = retObj.getInt("IncrementListSize");
			if (count != 0) {
				JSONArray incrementList = retObj.getJSONArray("IncrementList");
				
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				returnRecords = new ArrayList<SyncOperationRecord<Label>>();
				
				for(int i=0;i<incrementList.length();i++)
				{
					SyncOperationRecord<Label> syncOperationRecord = new SyncOperationRecord<Label>();
					
					JSONObject incrementRecord = (JSONObject) incrementList.get(i);
					
					Label label = new Label();
					label.setLabelName(incrementRecord.getString("Tag"));
					label.setLabelFrom("S");//标明来自服务端
					syncOperationRecord.setOperatedObject(label);
					
					String operation = incrementRecord.getString("State");
					if ("0".equals(operation)) {							
						syncOperationRecord.setOperation("delete");
					} else if ("1".equals(operation)) {
						syncOperationRecord.setOperation("add");
					}
					
					String operationTime = incrementRecord.getString("CreateTime");
					Date date = dateFormat.parse(operationTime);
					syncOperationRecord.setOperatedTime(date);
					
					String trackId = incrementRecord.getString("TrackId");
					syncOperationRecord.setExtra(trackId);
					//若本地收藏无此条目，则将添加至本地收藏
					int checkTrackId = 0;
					// A non-numeric TrackId leaves checkTrackId at 0, and that 0 is then used for
					// the favorite lookup and the local insert.
					try {
						checkTrackId = Integer.parseInt(trackId);
					} catch (Exception e) {}
					if (!iMusicApplication.getInstance().getDatabaseInterface().isInFavorite(checkTrackId)) {
						PlayListItem playListItem = new PlayListItem();
						playListItem.setTrackId(checkTrackId);
						playListItem.setCreator(incrementRecord.getString("Singer"));
						playListItem.setTitle(incrementRecord.getString("Title"));
						iMusicApplication.getInstance().getDatabaseInterface().addServerFavItemToLocal(playListItem);
					}
					
					returnRecords.add(syncOperationRecord);							
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "queryServerTagIncrement Error: url=" + url);
			LogUtil.e(getClass().getName(), "", e);	
			
			returnRecords = null;
		}
		
		return returnRecords;
	}
	
	/**
	 * Pushes pending tag changes as four pipe-joined lists, pairing tracks with tags by index. All
	 * four arrays must be non-null, and each add pair and delete pair must have equal lengths,
	 * otherwise only an error is logged and false returned. Success clears the entire local label
	 * operation table.
	 */
	@Override
	public boolean batchUpdateServerTag(String[] addedTrack,String[] addedTag,String[] deletedTrack,String[] deletedTag) throws IOException, iMusicException {
		boolean result = false;
		String url = "auth.do?cmd=updateUserTagIncrementBatch";
		
		if (!(addedTrack.length == addedTag.length && deletedTrack.length == deletedTag.length)) {
			LogUtil.e("Sync Client Tag Error", "Application error!! The sync data abnormal.");
			return result;
		}
		
		StringBuilder param = new StringBuilder();
		param.append("&ClientType=1");
		param.append("&AddTrack=");
		for (int i=0; i < addedTrack.length; i++) {
			param.append(addedTrack[i] + "|");
		}
		param.append("&AddTag=");
		for (int i=0; i < addedTag.length; i++) {
			// Tags are URL-encoded one by one so the pipe separators stay literal, e.g. tags "a b"
			// and "c" give AddTag=a+b|c|.
			param.append(URLEncoder.encode(addedTag[i]));
			param.append("|");
		}
		param.append("&DeleteTrack=");
		for (int i=0; i < deletedTrack.length; i++) {
			param.append(deletedTrack[i] + "|");
		}
		param.append("&DeleteTag=");
		for (int i=0; i < deletedTag.length; i++) {
			param.append(URLEncoder.encode(deletedTag[i]));
			param.append("|");
		}
		
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param.toString(), false);
		
		try	{
			if(0 == object.getString("Result").compareToIgnoreCase("0"))
			{				
				iMusicApplication.getInstance().getDatabaseInterface().clearLabelOperationTableData();
				
				result = true;
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);	
		}
		
		return result;
	}

	/**
	 * Uploads the small and big portrait files as image/jpeg through FileUtil.HttpUpload to the
	 * portrait upload base plus UpFile3, with the old URL as a parameter. Returns the new URL from
	 * the reply.
	 */
	@Override
	public String saveUserPortrait(int userId, String oldURL, String smallPic,
			String bigPic) throws IOException, iMusicException {
		String url = null;
		if(iMusicApplication.getInstance().getProperties() != null) {
			url = iMusicApplication.getInstance().getProperties().getPortaitUpUrl() + "UpFile3?";
		}
		
		String param = "UserId=" + userId +
					   "&FileType=1" +
					   "&OldURL=" + URLEncoder.encode(oldURL == null ? "" : oldURL);
		Map<String,File> fileParams = new HashMap<String,File>();
		fileParams.put("PortraitFile", new File(smallPic));
		fileParams.put("BigPortraitFile", new File(bigPic));
		
		String retStr = FileUtil.HttpUpload(url + param, null, fileParams, "image/jpeg");
		try {
			JSONObject retObj = new JSONObject(retStr);
			// An exId field is turned into an exception, but that exception, like any other
			// failure while reading the reply, is caught below and rethrown as one iMusicException
			// with code 0 and a fixed message.
			if(!retObj.isNull("exId")) {
				int exid = Integer.valueOf(retObj.getString("exId"));
				String desc = retObj.getString("exDesc");
				throw new iMusicException(exid, desc);
			}			
				return retObj.getString("URL");
			
		} catch (Exception e) {
			throw new iMusicException(0,"上传头像失败，请重新上传");
		}
	}

	/**
	 * Follow and unfollow use the same follow command with action 2 and 3; success is a
	 * non-negative integer Result, and a missing or non-integer Result counts as failure.
	 */
	@Override
	public boolean follow(int userId, int followId) throws IOException,
			iMusicException {		
		boolean result = true;
		String url = "auth.do?cmd=follow&action=2&";
		String param = "UserId=" + userId + 
					   "&FId=" + followId;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
				
		try{
			// The branch is empty on purpose: result starts true and only a negative Result turns
			// it false.
			if(object.getInt("Result") >= 0){
				
			}else{
				result = false;
			}
		}catch(Exception e){
			result = false;
		} 
					
		return result;
	}

	/**
	 * Unfollow uses action 3 with the same Result rule as follow.
	 */
	@Override
	public boolean unfollow(int userId, int unfollowId) throws IOException,
			iMusicException {

		boolean result = true;
		String url = "auth.do?cmd=follow&action=3&";
		String param = "UserId=" + userId + 
					   "&FId=" + unfollowId;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
			
		try{
			if(object.getInt("Result") >= 0){
				
			}else{
				result = false;
			}
		}catch(Exception e){
			result = false;
		} 
				
		return result;
	}
	
	/**
	 * General form of follow: the caller picks the action code, the acting user is always the
	 * signed-in one, and userId is sent as the target FId.
	 */
	@Override
	public boolean care(int userId, int actionId) throws IOException,
			iMusicException {
		boolean result = true;
		String url = "auth.do?cmd=follow&";
		String param = "UserId=" + iMusicApplication.getInstance().getUserId() + 
					   "&FId=" + userId + 
					   "&action=" + actionId;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		
		try{
			if(object.getInt("Result") >= 0){
				
			}else{
				result = false;
			}
		}catch(Exception e){
			result = false;
		} 
	
		return result;
	}

	/**
	 * Query form, action 1: true only when Result is exactly 1; 0, negatives or a missing value
	 * give false.
	 */
	@Override
	public boolean isFollowed(int userId, int followId) throws IOException,
			iMusicException {

		boolean result = true;
		String url = "auth.do?cmd=follow&action=1&";
		String param = "UserId=" + userId + 
					   "&FId=" + followId;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		
		try{
			if(object.getInt("Result") == 1){
				
			}else{
				result = false;
			}
		}catch(Exception e){
			result = false;
		} 
		
		return result;
	}

	/**
	 * Pages through followQuery action 4 for target userId as seen by the signed-in user. The page
	 * becomes a zero-based offset, e.g. page 3 of size 20 gives StartIndex=40, so pages start at
	 * 1. Each entry becomes a Friend wrapping a User; any parse error stops the loop and returns
	 * the entries read so far, never null.
	 */
	@Override
	public ArrayList<Friend> queryFans(int userId, int page, int pagesize)
			throws IOException, iMusicException {
		
		ArrayList<Friend> users = new ArrayList<Friend>();
		String url = "auth.do?cmd=followQuery&action=4&";
		String param = "UserId=" + iMusicApplication.getInstance().getUserId() + 
					   "&TUId=" + userId + 
					   "&StartIndex=" + (page-1)*pagesize + 
					   "&PageSize=" + pagesize;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		
		try{
			JSONArray list = object.getJSONArray("List");
			if(list != null && list.length() > 0){
				for(int i=0;i<list.length();i++){
					
					Friend f = new Friend();
					User user = new User();
					JSONObject userObj = list.getJSONObject(i);
					user.setImage(userObj.getString("HeadPortrait"));
					user.setNickName(userObj.getString("NickName"));
					user.setUserId(userObj.getInt("UserId"));
					user.setUserName(userObj.getString("UserName"));
					if (!userObj.isNull("Sex")) {
						if(userObj.getString("Sex").equals("") || userObj.getString("Sex").equals("0"))user.setSex((byte) 0);
						else user.setSex((byte) 1);
					}
					user.setSigning(userObj.getString("Signing"));
					// IsFollowed and IsOnline are read with getInt, so an entry missing either
					// throws and ends the list at that entry.
					if(userObj.getInt("IsFollowed") == 1)
						user.setFollowed(true);
					
					// User id 1 is always shown online, whatever IsOnline says.
					if(user.getUserId() == 1)
						f.setOnline(true);
					
					if(userObj.getInt("IsOnline") == 1)
						f.setOnline(true);
				
					f.setUser(user);
					users.add(f);
				}
			}
			
		}catch(Exception e){
			
		}
		
		return users;
	}

	/**
	 * Same mapping as queryFans for followQuery action 5, except the id goes directly in UserId
	 * with no TUId and there is no forced-online rule for id 1.
	 */
	@Override
	public ArrayList<Friend> queryFollowers(int userId, int page, int pagesize)
			throws IOException, iMusicException {
		
		ArrayList<Friend> users = new ArrayList<Friend>();
		String url = "auth.do?cmd=followQuery&action=5&";
		String param = "UserId=" + userId + 
					   "&StartIndex=" + (page-1)*pagesize + 
					   "&PageSize=" + pagesize;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		
		try{
			JSONArray list = object.getJSONArray("List");
			if(list != null && list.length() > 0){
				for(int i=0;i<list.length();i++){
					
					User user = new User();
					Friend f  = new Friend();
					JSONObject userObj = list.getJSONObject(i);
					user.setImage(userObj.getString("HeadPortrait"));
					user.setNickName(userObj.getString("NickName"));
					user.setUserId(userObj.getInt("UserId"));
					user.setUserName(userObj.getString("UserName"));
					if (!userObj.isNull("Sex")) {
						if(userObj.getString("Sex").equals("") || userObj.getString("Sex").equals("0"))user.setSex((byte) 0);
						else user.setSex((byte) 1);
					}
					user.setSigning(userObj.getString("Signing"));
					if(userObj.getInt("IsFollowed") == 1)user.setFollowed(true);
					
					if(userObj.getInt("IsOnline") == 1)f.setOnline(true);			
					f.setUser(user);
					users.add(f);
				}
			}
			
		}catch(Exception e){
			
		}
		
		return users;
	}

	/**
	 * Searches users by URL-encoded nickname, passing page and page size straight through with
	 * IsNew=true. Every field is guarded by isNull, so missing keys leave defaults instead of
	 * ending the list; other parse errors stop the loop and return the users read so far.
	 */
	@Override
	public ArrayList<User> queryUser(int userId, String nickName, int page,
			int pagesize) throws IOException, iMusicException {
		ArrayList<User> users = new ArrayList<User>();
		String url = "auth.do?cmd=queryUserListByNickName&";
		String param = "NickName=" + URLEncoder.encode(nickName)
				+ "&UserId=" + userId + "&Page=" + page + "&PageSize=" + pagesize + "&IsNew=true";		
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);

		try {
			JSONArray list = object.getJSONArray("ListItems");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {

					JSONObject userObj = list.getJSONObject(i);
					User user = new User();
					if(!userObj.isNull("UserId"))user.setUserId(userObj.getInt("UserId"));
					if(!userObj.isNull("NickName"))user.setNickName(userObj.getString("NickName"));
					if(!userObj.isNull("UserPhoneNum"))user.setMobileNumber(userObj.getString("UserPhoneNum"));
					if(!userObj.isNull("Interest"))user.setInterest(userObj.getString("Interest"));
					if (!userObj.isNull("Sex")) {
						if(userObj.getString("Sex").equals("") || userObj.getString("Sex").equals("0"))user.setSex((byte) 0);
						else user.setSex((byte) 1);
					}
					if(!userObj.isNull("Birthday"))user.setBirthday(userObj.getString("Birthday"));
					if(!userObj.isNull("City"))user.setCity(userObj.getString("City"));
					if(!userObj.isNull("Signing"))user.setSigning(userObj.getString("Signing"));
					if(!userObj.isNull("HeadPortrait"))user.setImage(userObj.getString("HeadPortrait"));
					if(!userObj.isNull("FollowerCount"))user.setFansCount(userObj.getInt("FollowerCount"));
					if(!userObj.isNull("FriendCount"))user.setFollowCount(userObj.getInt("FriendCount"));
					if(!userObj.isNull("PRadioCount"))user.setRadioCount(userObj.getInt("PRadioCount"));
					
					if (!userObj.isNull("IsOnline") && "1".equals(userObj.getString("IsOnline"))) {
						user.setOnline(true);
					} else{
						user.setOnline(false);
					}
					// Distance is kept as the raw text here, unlike queryUserInfoById and
					// queryUsersByUserIds, which read it as an int.
					if(!userObj.isNull("Distance"))user.setDistanceStr(userObj.getString("Distance"));
					
					// The nested Action object is parsed in its own try, so a bad action leaves
					// userAction unset but still keeps the user.
					if(!userObj.isNull("Action"))
					{
						try
						{
							UserAction ua = new UserAction();
							JSONObject jobj = userObj.getJSONObject("Action");
							if(!jobj.isNull("TargetId"))ua.setTargetId(jobj.getInt("TargetId"));
							if(!jobj.isNull("TypeName"))ua.setTypeName(jobj.getString("TypeName"));
							if(!jobj.isNull("Type"))ua.setType(jobj.getInt("Type"));
							if(!jobj.isNull("Content"))ua.setContent(jobj.getString("Content"));
							user.setUserAction(ua);
						}catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					if(!userObj.isNull("IsFollowed"))
					{
						if("1".equals(userObj.getString("IsFollowed")))user.setFollowed(true);
						else user.setFollowed(false);
					}
					users.add(user);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return users;
	}

	/**
	 * Pages through recent visitors of userId as seen by the signed-in user, with the same
	 * page-to-offset rule as queryFans. Type 1 forces PRadioId to 0, so a radio id is sent only
	 * for other visit types. A null reply or a missing List returns an empty list.
	 */
	@Override
	public ArrayList<User> queryResentVisitor(int userId, int page,
			int pagesize, int type, int PRadioId) throws IOException, iMusicException {
		ArrayList<User> friends = new ArrayList<User>();
		
		if(type == 1)PRadioId = 0;
		String url = "auth.do?cmd=recentVisitors&action=2&";
		String param = "UserId=" + iMusicApplication.getInstance().getUserId() + 
					   "&TUId=" + userId + 
					   "&StartIndex=" + (page-1)*pagesize + 
					   "&PageSize=" + pagesize + 
					   "&VisitType=" + type + 
					   "&PRadioId=" + PRadioId;
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);
		
		try{
			
			if(retObj != null && !retObj.isNull("List")){
				
				JSONArray list = retObj.getJSONArray("List");
				if(list != null && list.length() > 0){
					for(int i=0;i<list.length();i++){
						
						User user = new User();
						JSONObject userObj = list.getJSONObject(i);
						// HeadPortrait, NickName, UserId, UserName, VisitTime and IsOnline are
						// required here; an entry missing one ends the list at that entry.
						user.setImage(userObj.getString("HeadPortrait"));
						user.setNickName(userObj.getString("NickName"));
						user.setUserId(userObj.getInt("UserId"));
						user.setUserName(userObj.getString("UserName"));
						user.setVisitTime(userObj.getString("VisitTime"));
						
						if (!userObj.isNull("Sex")) {
							if(userObj.getString("Sex").equals("") || userObj.getString("Sex").equals("0"))user.setSex((byte) 0);
							else user.setSex((byte) 1);
						}
						if(!userObj.isNull("Distance"))user.setDistanceStr(userObj.getString("Distance"));
						if(userObj.getInt("IsOnline") == 1)
							user.setOnline(true);
						  if(!userObj.isNull("VIP"))user.setVip(userObj.getInt("VIP"));
						
						if(!userObj.isNull("Action"))
						{
							try
							{
								UserAction ua = new UserAction();
								JSONObject jobj = userObj.getJSONObject("Action");
								if(!jobj.isNull("TargetId"))ua.setTargetId(jobj.getInt("TargetId"));
								if(!jobj.isNull("TypeName"))ua.setTypeName(jobj.getString("TypeName"));
								if(!jobj.isNull("Type"))ua.setType(jobj.getInt("Type"));
								if(!jobj.isNull("Content"))ua.setContent(jobj.getString("Content"));
								user.setUserAction(ua);
							}catch(Exception e)
							{
								e.printStackTrace();
							}
						}
						friends.add(user);
					}
					
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return friends;
	}

	/**
	 * Looks up several users in one call; userIds is sent exactly as given, without URL encoding.
	 * Parse errors are silently dropped and the users read so far are returned.
	 */
	@Override
	public ArrayList<User> queryUsersByUserIds(String userIds)
			throws IOException, iMusicException {
		ArrayList<User> users = new ArrayList<User>();
		String url = "auth.do?cmd=queryUsersByUserIds&";
		String param = "UserIds=" + userIds;		
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);

		try {
			JSONArray list = object.getJSONArray("UserList");
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {

					JSONObject userObj = list.getJSONObject(i);
					User user = new User();
					// UserId falls back to 0 when absent, and online is true only for the text
					// "1".
					user.setUserId(userObj.isNull("UserId")?0:userObj.getInt("UserId"));
					user.setNickName(userObj.getString("NickName")==null?"":userObj.getString("NickName"));
					if (!userObj.isNull("Sex")) {
						if(userObj.getString("Sex").equals("") || userObj.getString("Sex").equals("0"))user.setSex((byte) 0);
						else user.setSex((byte) 1);
					}
					user.setSigning(userObj.getString("Signing")==null?"":userObj.getString("Signing"));
					user.setImage(userObj.getString("HeadPortrait")==null?"":userObj.getString("HeadPortrait"));
					if (!userObj.isNull("IsOnline") && "1".equals(userObj.getString("IsOnline"))) {
						user.setOnline(true);
					} else{
						user.setOnline(false);
					}
					if(!userObj.isNull("Distance"))user.setDistance(userObj.getInt("Distance"));
					if(!userObj.isNull("VIP"))user.setVip(userObj.getInt("VIP"));
					
					users.add(user);
				}
			}
		} catch (Exception e) {
			
		}
		
		return users;
	}

	/**
	 * Fetches one page of actions of TUId as seen by userId and parses them with
	 * JsonPaser.parseDynamic. Transport and server errors propagate; any other failure returns
	 * null.
	 */
	@Override
	public ArrayList<Dynamic> queryDynamicByUserId(int userId, int TUId,
			int page, int pageSize) throws IOException, iMusicException {
		ArrayList<Dynamic> dynamics = new ArrayList<Dynamic>();
		String url = "share.do?cmd=QueryActionsById&";
		String param = "UserId=" + userId + 
					   "&TUId=" + TUId + 
					   "&Page=" + page + 
					   "&PageSize=" + pageSize;
		try
		{
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);
			dynamics = JsonPaser.parseDynamic(retObj);
		}catch(iMusicException e){
			throw e;
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			e.printStackTrace();
			dynamics = null;
		}
		return dynamics;
	}

	/**
	 * Friends' action feed for userId with IsNew=1; same parsing and error handling as
	 * queryDynamicByUserId.
	 */
	@Override
	public ArrayList<Dynamic> queryFriendDynamic(int userId, int page,
			int pageSize) throws IOException, iMusicException {
		ArrayList<Dynamic> dynamics = new ArrayList<Dynamic>();
		String url = "share.do?cmd=QueryFriendsAction&";
		String param = "UserId=" + userId + 
					   "&Page=" + page + 
					   "&PageSize=" + pageSize + 
					   "&IsNew=1";
		try
		{
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);
			dynamics = JsonPaser.parseDynamic(retObj);
		}catch(iMusicException e){
			throw e;
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			e.printStackTrace();
			dynamics = null;
		}
		return dynamics;
	}

	/**
	 * Recent actions feed with IsNew=1; same parsing and error handling as queryDynamicByUserId.
	 */
	@Override
	public ArrayList<Dynamic> queryAllDynamic(int userId, int page, int pageSize)
			throws IOException, iMusicException {
		ArrayList<Dynamic> dynamics = new ArrayList<Dynamic>();
		String url = "share.do?cmd=QueryRecentActions&";
		String param = "UserId=" + userId + 
					   "&Page=" + page + 
					   "&PageSize=" + pageSize + 
					   "&IsNew=1";
		try
		{
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);
			dynamics = JsonPaser.parseDynamic(retObj);
		}catch(iMusicException e){
			throw e;
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			e.printStackTrace();
			dynamics = null;
		}
		return dynamics;
	}

	/**
	 * Pages through the honours of tUserId. TotalCount is attached only when present; any parse
	 * error returns null, while transport and server errors propagate.
	 */
	@Override
	public HonourList queryHonourList(int userId, int tUserId, int page,
			int pageSize) throws IOException, iMusicException {
		HonourList honour = new HonourList();
		String url = "auth.do?cmd=QueryUserHonours&";
		String param = "UserId=" + tUserId + 
					   "&Page=" + page + 
					   "&PageSize=" + pageSize;
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);
		
		try {			
			ArrayList<Honour> h = JsonPaser.parseHonour(retObj);
			if(!retObj.isNull("TotalCount")) {
				honour.setTotalNum(retObj.getInt("TotalCount"));
			}
			honour.setHonourList(h);
		} catch (Exception e) {
			e.printStackTrace();
			honour = null;
		}
		return honour;
		
	}

	/**
	 * Sends the request and discards the reply; only transport and server errors reach the caller.
	 */
	@Override
	public void queryHonourInfo(int tUserId, int honourId)throws IOException, iMusicException {
		String url = "auth.do?cmd=QueryHonourInfo&";
		String param = "UserId=" + tUserId + 
					   "&HonourId=" + honourId;
		try
		{
			HttpRequest.HttpRequest4JsonObj(url, param, true);
		}catch(iMusicException e){
			throw e;
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the login page options with JsonPaser.parseLogin plus Timestamp4Login and
	 * Random4Login, each set only when present. A parse failure returns null.
	 */
	@Override
	public LoginInfo queryLoginPageInfo() throws IOException, iMusicException {
		LoginInfo loginInfo = new LoginInfo();
		String url = "LoginPageInfo?";
		String param = "IMSI=" + iMusicApplication.getInstance().getImsi() +
					   "&ClientType=1" +
					   "&Version=" + iMusicApplication.getInstance().getVersion() +
					   "&Model=" + URLEncoder.encode(Build.MODEL);
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);
		
		try{
			ArrayList<Login> loginList = JsonPaser.parseLogin(retObj);
			if(!retObj.isNull("Timestamp4Login")) {
				loginInfo.setTimestamp4Login(retObj.getString("Timestamp4Login"));
			}
			if(!retObj.isNull("Random4Login")) {
				loginInfo.setRandom4Login(retObj.getString("Random4Login"));
			}
			loginInfo.setList(loginList);
		}catch (Exception e)  {
			e.printStackTrace();
			loginInfo = null;
		}
		return loginInfo;
	}

	/**
	 * Sends the LF value for the signed-in user; success is a non-negative integer Result.
	 */
	@Override
	public boolean settingLocation(int isLock) throws IOException,
			iMusicException {
		
		boolean result = true;
		String url = "auth.do?cmd=UserLFSetting&";
		String param = "UserId=" + iMusicApplication.getInstance().getUserId() + 
					   "&LF=" + isLock;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
				
		try{
			if(object.getInt("Result") >= 0){
				
			}else{
				result = false;
			}
		}catch(Exception e){
			result = false;
		} 
					
		return result;
	}

	/**
	 * Binds an account using its TPType, AToken, ETime, OID and BType values, all sent without URL
	 * encoding; success is a non-negative integer Result.
	 */
	@Override
	public boolean bindingAccount(Account account) throws IOException,
			iMusicException {
		
		boolean result = true;
		String url = "auth.do?cmd=BindingAccount&";
		String param = "UserId=" + iMusicApplication.getInstance().getUserId() + 
					   "&TPType=" + account.getTpType() + 
					   "&AToken=" + account.getaToken() +
					   "&ETime=" + account.geteTime() +
					   "&OID=" + account.getoId() +
					   "&BType=" + account.getbType();
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
				
		try{
			if(object.getInt("Result") >= 0){
				
			}else{
				result = false;
			}
		}catch(Exception e){
			result = false;
		} 
					
		return result;
	}

	@Override
	public ArrayList<Account> queryBindingAccount() throws IOException,
			iMusicException {
		ArrayList<Account> list = new ArrayList<Account>();
		String url = "auth.do?cmd=QueryBindingAccount&";
		// The parameter name is lowercase userId here, unlike the UserId used by the other
		// commands.
		String param = "userId=" + iMusicApplication.getInstance().getUserId();
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);
		
		try{
			
			list = JsonPaser.parseAccount(retObj);
		}catch(Exception e){
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	/**
	 * Requests a reset mail for the URL-encoded email; success is a non-negative integer Result.
	 */
	@Override
	public boolean findUserPsw(String email) throws IOException,
			iMusicException {
		
		boolean result = true;
		String url = "auth.do?cmd=ResetMailSent&";
		String param = "Email=" + URLEncoder.encode(email);
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
				
		try{
			if(object.getInt("Result") >= 0){
				
			}else{
				result = false;
			}
		}catch(Exception e){
			result = false;
		} 
					
		return result;
	}

	/**
	 * type selects the blacklist operation on TUserId; success is a non-negative integer Result.
	 */
	@Override
	public boolean setIntoBlackList(int userId, int TUserId, int type)
			throws IOException, iMusicException {
		
		boolean result = true;
		String url = "auth.do?cmd=BlacklistMgr&";
		String param = "UserId=" + userId + 
					   "&TUId=" + TUserId + 
					   "&Type=" + type;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
				
		try{
			if(object.getInt("Result") >= 0){
				
			}else{
				result = false;
			}
		}catch(Exception e){
			result = false;
		} 
					
		return result;
	}

	/**
	 * Pages through the blacklist of userId. Each entry's id comes from BUId and falls back to 0;
	 * parse errors return the users read so far.
	 */
	@Override
	public ArrayList<User> getBlackList(int userId, int page, int pageSize)
			throws IOException, iMusicException {
		
		ArrayList<User> users = new ArrayList<User>();
		String url = "auth.do?cmd=BlacklistQuery&";
		String param = "UserId=" + userId + 
					   "&Page=" + page + 
					   "&Pagesize=" + pageSize;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		
		try{
			
			JSONArray list = object.getJSONArray("List");
			if(list != null && list.length() > 0){
				for(int i=0;i<list.length();i++){
					JSONObject userObj = list.getJSONObject(i);
					User user = new User();
					user.setUserId(userObj.isNull("BUId")?0:userObj.getInt("BUId"));
					user.setNickName(userObj.getString("NickName")==null?"":userObj.getString("NickName"));
					if (!userObj.isNull("Sex")) {
						if(userObj.getString("Sex").equals("") || userObj.getString("Sex").equals("0"))user.setSex((byte) 0);
						else user.setSex((byte) 1);
					}
					user.setImage(userObj.getString("HeadPortrait")==null?"":userObj.getString("HeadPortrait"));
					users.add(user);
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}	
		return users;
	}

	/**
	 * A positive radioId reports against that radio with Type=2; zero or a negative id sends
	 * Type=1 with no RadioId. content must be non-null, since it is URL-encoded.
	 */
	@Override
	public boolean reportBadMessage(int radioId, int userId, int tUserId,
			int type, String content) throws IOException, iMusicException {
		
		boolean result = true;
		String url = "auth.do?cmd=Prosecution&";
		String param = "UserId=" + userId + 
					   "&TUId=" + tUserId + 
					   "&Content=" + URLEncoder.encode(content);
		if(radioId > 0){
			param += "&RadioId=" + radioId + "&Type=2";
		}else{
			param += "&Type=1";
		}
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		
		try{
			if(object.getInt("Result") >= 0){
				
			}else{
				result = false;
			}
		}catch(Exception e){
			result = false;
		}
		
		return result;
	}

	/**
	 * Returns the updated PraiseCount when Result is non-negative, otherwise -1; -1 also covers a
	 * missing or non-integer field.
	 */
	@Override
	public int praising(int userId, int TUserId, int type) throws IOException, iMusicException {
		
		int i = -1;
		String url = "auth.do?cmd=Praise&";
		String param = "UserId=" + userId + 
					   "&TUId=" + TUserId + 
					   "&Action=" + type;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);
		
		try{
			if(retObj.getInt("Result") >= 0){
				i = retObj.getInt("PraiseCount");
			}
		}catch(Exception e){
			
		} 
					
		return i;
	}

	/**
	 * Lists the tasks of userId. Status is false only when IsFinish is present and exactly "0"; a
	 * missing key or any other value counts as finished. A missing text field ends the list at
	 * that entry.
	 */
	@Override
	public ArrayList<MyTast> queryMyTast(int userId) throws IOException, iMusicException {
		
		ArrayList<MyTast> tasts = new ArrayList<MyTast>();
		String url = "auth.do?cmd=QueryTasks&";
		String param = "UserId=" + userId;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		
		try{
			
			JSONArray list = object.getJSONArray("ListItems");
			if(list != null && list.length() > 0){
				for(int i=0;i<list.length();i++){
					JSONObject userObj = list.getJSONObject(i);
					MyTast tast = new MyTast();
					tast.setImage(userObj.getString("Icon")==null?"":userObj.getString("Icon"));
					tast.setTitle(userObj.getString("Title")==null?"":userObj.getString("Title"));
					tast.setDesc(userObj.getString("Description")==null?"":userObj.getString("Description"));
					tast.setDetail(userObj.getString("Content")==null?"":userObj.getString("Content"));
					tast.setTime(userObj.getString("FinishTime")==null?"":userObj.getString("FinishTime"));
					if(!userObj.isNull("IsFinish") &&userObj.getString("IsFinish").equals("0"))tast.setStatus(false);
					else tast.setStatus(true);
					tasts.add(tast);
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}	
		return tasts;
	}
	
	//用户签到
	@Override
	public boolean userSignIn(int userId, int type) throws IOException, iMusicException {
		// Signs in with the given action code; success is a non-negative integer Result.
		boolean result = true;
		String url = "auth.do?cmd=SignIn&";
		String param = "UserId=" + userId + 
					   "&Action=" + type;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		try{
			if(object.getInt("Result") >= 0){
				
			}else{
				result = false;
			}
		}catch(Exception e){
			result = false;
		} 
		return result;
	}

	//设置荣誉
	@Override
	public boolean SetDefaultHonour(int userId,int honourId) throws IOException, iMusicException{
		// Sets the displayed honour of userId; success is a non-negative integer Result.
		boolean result = true;
		String url = "auth.do?cmd=SetDefaultHonour&";
		String param = "UserId=" + userId + 
				   "&HonourId=" + honourId;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		try{
			if(object.getInt("Result") >= 0){
				
			}else{
				result = false;
			}
		}catch(Exception e){
			result = false;
		} 
		return result;
	}
	
	//查询礼物列表
	@Override
	public ArrayList<HashMap<String,Object>> queryGifts(int userId, int sort,
			int type, int page, int pageSize)
			throws IOException, iMusicException {
		// Each gift becomes a map: Price is parsed to an int, AwardScore is wrapped into a display
		// label, and the R.drawable.ic_ledou resource id is stored under ivLedou. A missing field
		// or a non-numeric Price ends the list at that entry.
		ArrayList<HashMap<String,Object>> gifts = new ArrayList<HashMap<String,Object>>();
		String url = "auth.do?cmd=QueryGifts&";
		String param = "UserId=" + userId + 
					   "&Sort=" + sort + 
					   "&SendType=" + type + 
					   "&Page=" + page + 
					   "&PageSize=" + pageSize;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		try{
			JSONArray list = object.getJSONArray("List");
			if(list != null && list.length() > 0){
				for(int i=0;i<list.length();i++){
					
					JSONObject obj = list.getJSONObject(i);
			
					HashMap<String,Object> map = new HashMap<String,Object>();
					map.put("GiftId", obj.getInt("GiftId"));
					map.put("GiftName", obj.getString("GiftName"));
					map.put("Price", Integer.parseInt(obj.getString("Price")));
					map.put("AwardScore", "TA获" + obj.getString("AwardScore") + "乐豆");
					map.put("Description", obj.getString("Description"));
					map.put("BigImg", obj.getString("BigImg"));
					map.put("SmallImg", obj.getString("SmallImg"));
					map.put("IconImg", obj.getString("IconImg"));
					map.put("ivLedou", R.drawable.ic_ledou);
					
					gifts.add(map);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
		return gifts;
	}
	
	//发送礼物
	@Override
	public boolean sendGifts(int userId, int TUId, int type, int giftId,
			String msg) 
	throws IOException, iMusicException {
		// msg must be non-null, since it is URL-encoded; success is a non-negative integer Result,
		// and any read failure gives false.
		boolean result = true;
		String url = "auth.do?cmd=SendGift&";
		String param = "UserId=" + userId + 
					   "&TUId=" + TUId + 
					   "&SendType=" + type + 
					   "&GiftId=" + giftId + 
					   "&SendMsg=" + URLEncoder.encode(msg);
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		
		try{
			if(object.getInt("Result") >= 0){
				
			}else{
				result = false;
			}
		}catch(Exception e){
			e.printStackTrace();
			result = false;
		} 
	
		return result;
	}
	
	//查询赠送礼物列表
	@Override
	public ArrayList<HashMap<String,Object>> queryUserGifts(int userId, int TUId, int type, int page,
			int pageSize)
			throws IOException, iMusicException {
		// Builds the same gift map as queryGifts plus the other user's id, nickname, portrait,
		// send time and IsOnline, which is kept as text.
		ArrayList<HashMap<String,Object>> gifts = new ArrayList<HashMap<String,Object>>();
		String url = "auth.do?cmd=QueryUserGifts&";
		String param = "UserId=" + userId + 
					   "&TUId=" + TUId +
					   "&Type=" + type +
					   "&Page=" + page + 
					   "&PageSize=" + pageSize;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		try{
			JSONArray list = object.getJSONArray("List");
			if(list != null && list.length() > 0){
				for(int i=0;i<list.length();i++){
					
					JSONObject obj = list.getJSONObject(i);
			
					HashMap<String,Object> map = new HashMap<String,Object>();
					map.put("GiftId", obj.getInt("GiftId"));
					map.put("GiftName", obj.getString("GiftName"));
					map.put("Price", Integer.parseInt(obj.getString("Price")));
					map.put("AwardScore", "TA获" + obj.getString("AwardScore") + "乐豆");
					map.put("Description", obj.getString("Description"));
					map.put("BigImg", obj.getString("BigImg"));
					map.put("SmallImg", obj.getString("SmallImg"));
					map.put("IconImg", obj.getString("IconImg"));
					map.put("ivLedou", R.drawable.ic_ledou);
					
					map.put("UserId", obj.getInt("UserId"));
					map.put("NickName", obj.getString("NickName"));
					map.put("HeadPortrait", obj.getString("HeadPortrait"));
					map.put("IsOnline", obj.getString("IsOnline"));
					map.put("SendTime", obj.getString("SendTime"));
					
					gifts.add(map);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}			
		return gifts;
	}

	//查询用户信息
	@Override
	public LiveUser queryUserByLiveId(int radioId, short liveId)
			throws IOException, iMusicException {
		// Builds a LiveUser for a live seat: liveId comes from the argument and the other fields
		// only when present. Parse errors keep the partly filled user; transport and server errors
		// propagate.
		LiveUser user = null;
		String url = "auth.do?cmd=QueryUserByLiveId&";
		String param = "UserId=" + iMusicApplication.getInstance().getUserId() + 
					   "&LiveId=" + liveId +
					   "&RadioId=" + radioId;
		try
		{
			user = new LiveUser();
			JSONObject obj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			
			user.setLiveId(liveId);
			if(!obj.isNull("UserId")) {
				user.setUserId(Integer.valueOf(obj.getString("UserId")));
			}
			if(!obj.isNull("NickName")) {
				user.setNick(obj.getString("NickName"));
			}
			if(!obj.isNull("HeadPortrait")) {
				user.setPortraitUrl(obj.getString("HeadPortrait"));
			}
			if(!obj.isNull("UserSex")) {
				// UserSex is parsed as a byte, so a non-numeric value throws and leaves the user
				// without later fields.
				user.setSex(Byte.parseByte(obj.getString("UserSex")));
			}
		}catch(iMusicException e){
			throw e;
		}catch(IOException e){
			throw e;
		}catch (Exception e) {
			LogUtil.d(getClass().getName(), "queryLiveUser Error: url=" + url);
		}	
		return user;
	}

	//电台听众列表
	@Override
	public ArrayList<User> queryLRadioAudiences(int userId, int sort, int PRadioId,
			 int page, int pagesize)
			throws IOException, iMusicException {
		// Pages through the audience of radio PRadioId for the signed-in user; a missing List
		// returns an empty list and a parse error returns the users read so far.
		ArrayList<User> users = new ArrayList<User>();
		String url = "auth.do?cmd=QueryLRadioAudiences&";
		String param = "UserId=" + iMusicApplication.getInstance().getUserId() + 
					   "&Page=" + page +
					   "&PageSize=" + pagesize + 
					   "&Sort=" +sort + 
					   "&RadioId=" + PRadioId;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);
		
		try{
			
			if(!retObj.isNull("List")){
				JSONArray list = retObj.getJSONArray("List");
				if(list != null && list.length() > 0){
					for(int i=0;i<list.length();i++){
						User user = new User();
						JSONObject userObj = list.getJSONObject(i);
						user.setUserId(userId);
						user.setImage(userObj.getString("HeadPortrait"));
						user.setNickName(userObj.getString("NickName"));
						user.setUserId(userObj.getInt("UserId"));
						if (!userObj.isNull("UserSex")) {
							if(userObj.getString("UserSex").equals("") || userObj.getString("UserSex").equals("0"))user.setSex((byte) 0);
							else user.setSex((byte) 1);
						}
						if(userObj.getInt("IsOnline") == 1){
							user.setOnline(true);
						}
						
						if(!userObj.isNull("VIP"))
							user.setVip(userObj.getInt("VIP"));
						
						// LiveId arrives as text and is narrowed with Short.valueOf; a value
						// outside the short range throws and ends the list at that entry.
						if(!userObj.isNull("LiveId"))user.setLiveId(Short.valueOf(userObj.getString("LiveId")));
						if(!userObj.isNull("JoinTime"))user.setJoinTime(userObj.getString("JoinTime"));
						if(!userObj.isNull("Signing"))user.setSigning(userObj.getString("Signing"));
						// Every audience entry is marked followed without reading a follow flag
						// from the reply.
						user.setFollowed(true);
						
						users.add(user);
					}
				}
			}			
		}catch(Exception e){
			e.printStackTrace();
		}		
		return users;
	}

	//电台座位列表
	@Override
	public ArrayList<User> queryLRadioSeats(int userId, int PRadioId, int pagesize)
			throws IOException, iMusicException {
		// Lists the occupied seats of radio PRadioId, with the same per-entry mapping as
		// queryLRadioAudiences except that no follow flag is set.
		ArrayList<User> users = new ArrayList<User>();
		String url = "auth.do?cmd=QueryLRadioSeats&";
		String param = "UserId=" + iMusicApplication.getInstance().getUserId() + 
					   "&PageSize=" + pagesize +
					   "&RadioId=" + PRadioId;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);
		
		try{
			
			if(!retObj.isNull("List")){
				JSONArray list = retObj.getJSONArray("List");
				if(list != null && list.length() > 0){
					for(int i=0;i<list.length();i++){
						User user = new User();
						JSONObject userObj = list.getJSONObject(i);						
						user.setImage(userObj.getString("HeadPortrait"));
						user.setNickName(userObj.getString("NickName"));
						user.setUserId(userObj.getInt("UserId"));
						if (!userObj.isNull("UserSex")) {
							if(userObj.getString("UserSex").equals("") || userObj.getString("UserSex").equals("0"))user.setSex((byte) 0);
							else user.setSex((byte) 1);
						}
						if(userObj.getInt("IsOnline") == 1){
							user.setOnline(true);
						}						
						if(!userObj.isNull("VIP"))user.setVip(userObj.getInt("VIP"));
						
						if(!userObj.isNull("LiveId"))user.setLiveId(Short.valueOf(userObj.getString("LiveId")));
						if(!userObj.isNull("JoinTime"))user.setJoinTime(userObj.getString("JoinTime"));
						if(!userObj.isNull("Signing"))user.setSigning(userObj.getString("Signing"));
						
						users.add(user);
					}
				}
			}			
		}catch(Exception e){
			e.printStackTrace();
		}		
		return users;
	}

	//礼物详情
	@Override
	public GiftInfo queryGiftInfo(short giftId, int userId, short type)
			throws IOException, iMusicException {
		// Returns a GiftInfo whose id comes from the argument and whose other fields are set only
		// when present. Price and AwardScore are parsed from text, so a non-numeric value stops
		// reading and returns the gift filled so far.
		GiftInfo gift = null;
		String url = "auth.do?cmd=QueryGiftInfo&";
		String param = "UserId=" + userId + 
					   "&SendType=" + type +
					   "&GiftId=" + giftId;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);
		
		try{			
			gift = new GiftInfo();
			gift.setGiftId(giftId);
			if(!retObj.isNull("GiftName"))gift.setGiftName(retObj.getString("GiftName"));
			if(!retObj.isNull("Price"))gift.setPrice(Integer.parseInt(retObj.getString("Price")));
			if(!retObj.isNull("AwardScore"))gift.setAwardScore(Integer.parseInt(retObj.getString("AwardScore")));
			if(!retObj.isNull("BigImg"))gift.setBigImg(retObj.getString("BigImg"));
			if(!retObj.isNull("SmallImg"))gift.setSmallImg(retObj.getString("SmallImg"));
			if(!retObj.isNull("Description"))gift.setDescription(retObj.getString("Description"));
			if(!retObj.isNull("IconImg"))gift.setIconImg(retObj.getString("IconImg"));

		}catch(Exception e){
			e.printStackTrace();
		}		
		return gift;
	}

	/**
	 * Pages through the score history of userId. Each entry becomes a map of Icon, Title, Desc and
	 * UpdateTime text; a missing key ends the list at that entry and the entries read so far are
	 * returned.
	 */
	@Override
	public ArrayList<HashMap<String, Object>> queryUserScoreDetails(int userId,
			int page, int pageSize) throws IOException, iMusicException {
		ArrayList<HashMap<String,Object>> gifts = new ArrayList<HashMap<String,Object>>();
		String url = "auth.do?cmd=QueryUserScoreDetails&";
		String param = "UserId=" + userId +
					   "&Page=" + page + 
					   "&PageSize=" + pageSize;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		try{
			JSONArray list = object.getJSONArray("List");
			if(list != null && list.length() > 0){
				for(int i=0;i<list.length();i++){
					
					JSONObject obj = list.getJSONObject(i);
			
					HashMap<String,Object> map = new HashMap<String,Object>();
					map.put("Icon", obj.getString("Icon"));
					map.put("Title", obj.getString("Title"));
					map.put("Desc", obj.getString("Desc"));
					map.put("UpdateTime", obj.getString("UpdateTime"));
					gifts.add(map);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}			
		return gifts;
	}
}

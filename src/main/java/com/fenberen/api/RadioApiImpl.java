/*
 * Wraps the server's radio, live-broadcast, chart, home-page, comment and user-action queries
 * behind IRadioApi. Most methods build a command path and a query string from their arguments and
 * send them through HttpRequest.HttpRequest4JsonObj. They then take the relevant array or object
 * from the JSON reply and either hand it to a JsonPaser routine or map it field by field. Most let
 * IOException and iMusicException reach the caller, but turn any other failure into a null result
 * after logging the request. The only shared state is the radio total, which queryRadioList
 * records on its first page and getRadioTotalNum reads back.
 */
package com.fenberen.api;

import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.HotRadio;
import com.fenberen.model.LiveInfo;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.TopRadio;
import com.fenberen.model.User;
import com.fenberen.model.UserAction;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.JsonPaser;
import com.fenberen.util.LogUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioApiImpl implements IRadioApi {
	/**
	 * Total count of radios reported by the most recent first-page queryRadioList call. It stays 0
	 * until such a call gets far enough to read it, and later pages leave it unchanged.
	 */
	private int totalRadioListSize;

	/**
	 * Returns one page of radios and stamps radioType onto every parsed RadioInfo, so the type
	 * comes from the caller's argument rather than from the reply. There are three outcomes: a
	 * filled list, an empty list when the server returns no items, or null when the reply cannot
	 * be read. A missing ListItems array, or a null reply that fails on getJSONArray, gives null.
	 */
	@Override
	public ArrayList<RadioInfo> queryRadioList(int userid, int radioType, int page, int pageSize) throws IOException, iMusicException {
		String url = "auth.do?cmd=queryRadioList&";
		String param = "UserId=" + userid + "&Type=" + radioType + "&Page=" + page + "&Pagesize=" + pageSize;
		ArrayList<RadioInfo> list = null;
		ArrayList<RadioInfo> retList = new ArrayList<RadioInfo>();
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
			JSONArray radioList = retObj.getJSONArray("ListItems");
			// Page 0 and page 1 both count as the first page, so requesting page 1 and then page 2
			// keeps the total from page 1. A TotalRadioListSize that is not a number makes the
			// whole call return null.
			if (page == 1 || page == 0) {
				this.totalRadioListSize = Integer.valueOf(retObj.getString("TotalRadioListSize"));
			}
			RadioInfo[] list1 = JsonPaser.parseRadioInfoList(radioList);
			if (list1 != null && list1.length > 0) {
				list = new ArrayList<RadioInfo>();
				for (int i = 0; i < list1.length; i++) {
					RadioInfo radioInfo = list1[i];
					radioInfo.setType(radioType);
					list.add(radioInfo);
				}
			} else {
				// retList is the pre-made empty list, which keeps "no results" distinct from a
				// failure, which yields null.
				list = retList;
			}
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "queryPublicRadioList Error: url=" + url + " param=" + param);
		}
		return list;
	}

	/**
	 * Reads the value cached by queryRadioList without making a request, so it only means
	 * something after a first-page query.
	 */
	@Override
	public int getRadioTotalNum() {
		return this.totalRadioListSize;
	}

	/**
	 * The request sits outside the try, so its IOException or iMusicException goes to the caller,
	 * while a reply that JsonPaser cannot parse gives null. The RadioInfo created first is always
	 * replaced.
	 */
	@Override
	public RadioInfo queryRadioInfo(int userid, int radioid) throws IOException, iMusicException {
		String url = "auth.do?cmd=queryRadioDetailInfo&";
		String param = "UserId=" + userid + "&RadioId=" + radioid;
		RadioInfo info = new RadioInfo();
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
		try {
			info = JsonPaser.parseRadioInfo(retObj);
		} catch (Exception e) {
			info = null;
			LogUtil.d(getClass().getName(), "queryTrackInfo Error: url=" + url + " param=" + param);
		}
		return info;
	}

	/**
	 * Like the two-argument form, but asks for one page of the radio's content with ReturnLRC=0.
	 * start is sent as the Page value.
	 */
	@Override
	public RadioInfo queryRadioInfo(int userid, int radioid, int start, int size) throws IOException, iMusicException {
		String url = "auth.do?cmd=queryRadioDetailInfo&";
		String param = "UserId=" + userid + "&ReturnLRC=0" + "&RadioId=" + radioid + "&Page=" + start + "&Pagesize=" + size;
		RadioInfo info = new RadioInfo();
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
		try {
			info = JsonPaser.parseRadioInfo(retObj);
		} catch (Exception e) {
			info = null;
			LogUtil.d(getClass().getName(), "queryTrackInfo Error: url=" + url + " param=" + param);
		}
		return info;
	}

	/**
	 * QueryType=1 is fixed. A parse failure gives null, while a request failure propagates because
	 * the call sits outside the try.
	 */
	@Override
	public PlayListItem queryTrackInfo(int userid, int trackid) throws IOException, iMusicException {
		String url = "auth.do?cmd=queryTrackInfo&";
		String param = "UserId=" + userid + "&TrackId=" + trackid + "&QueryType=1";
		PlayListItem item = new PlayListItem();
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
		try {
			item = JsonPaser.parsePlayListItem(retObj);
		} catch (Exception e) {
			item = null;
			LogUtil.d(getClass().getName(), "queryTrackInfo Error: url=" + url + " param=" + param);
		}
		return item;
	}

	/**
	 * Sends ClientType=1 together with the app's version and IMSI taken from iMusicApplication.
	 * Returns null when the reply is null or cannot be parsed.
	 */
	@Override
	public LiveInfo requestLive(int userid, int radioid, int type) throws IOException, iMusicException {
		String url = "auth.do?cmd=RequestLive&";
		String param = "UserId=" + userid + "&RadioId=" + radioid + "&Type=" + type + "&ClientType=1" + "&Version="
				+ iMusicApplication.getInstance().getVersion() + "&IMSI=" + iMusicApplication.getInstance().getImsi();
		LiveInfo info = null;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
		if (retObj != null) {
			try {
				// A Result of -97 becomes an iMusicException carrying the server's Desc, or a
				// built-in message when Desc is absent. Any other Result, or none at all, falls
				// through to parsing. A non-numeric Result makes parseInt throw, and the method
				// returns null.
				if(!retObj.isNull("Result"))
				{
					int nResult = Integer.parseInt(retObj.getString("Result"));
					if(-97==nResult)
					{
						String sDesc="您的系统版本过低，请升级后再试试吧";
						if(!retObj.isNull("Desc"))
						{
							sDesc=retObj.getString("Desc");
						}
						throw new iMusicException(-97,sDesc);
					}
				}
				info = JsonPaser.parseLiveInfo(retObj);
			} catch (iMusicException e) {
				throw e;
			} catch (Exception e) {
				info = null;
				LogUtil.d(getClass().getName(), "queryLiveInfo Error: url=" + url + " param=" + param);
			}
		}
		return info;
	}

	/**
	 * Handles the list like queryRadioList but sets no type and records no total. It returns an
	 * empty list for no items and null for an unreadable reply.
	 */
	@Override
	public ArrayList<RadioInfo> GetLiveRadios(int userid, int sort, int start, int size) throws IOException, iMusicException {
		String url = "auth.do?cmd=GetLiveRadios&";
		String param = "UserId=" + userid + "&Sort=" + sort + "&Page=" + start + "&Pagesize=" + size;
		ArrayList<RadioInfo> list = null;
		ArrayList<RadioInfo> retList = new ArrayList<RadioInfo>();
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
			JSONArray radioList = retObj.getJSONArray("ListItems");
			RadioInfo[] list1 = JsonPaser.parseRadioInfoList(radioList);
			if (list1 != null && list1.length > 0) {
				list = new ArrayList<RadioInfo>();
				for (int i = 0; i < list1.length; i++) {
					RadioInfo radioInfo = list1[i];
					list.add(radioInfo);
				}
			} else {
				list = retList;
			}
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "queryPublicRadioList Error: url=" + url + " param=" + param);
		}
		return list;
	}

	/**
	 * The result comes straight from JsonPaser.parseTopRadio on the List array. It is null when
	 * List is missing or parsing throws.
	 */
	@Override
	public ArrayList<TopRadio> queryRadioTopList(int userId, int topType, int page, int pageSize) throws IOException,
			iMusicException {
		String url = "auth.do?cmd=GetTopList&";
		String param = "UserId=" + userId + "&TypeId=" + topType + "&Page=" + page + "&PageSize=" + pageSize + "&ClientType=1";
		ArrayList<TopRadio> list = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
			JSONArray radioList = retObj.getJSONArray("List");
			list = JsonPaser.parseTopRadio(radioList);
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "GetTopPRadios Error: url=" + url + " param=" + param);
		}
		return list;
	}

	/**
	 * Fetches the chart menu with only the user id and ClientType=1, using the same error handling
	 * as queryRadioTopList.
	 */
	@Override
	public ArrayList<HotRadio> queryHotRadioMenu(int userId) throws IOException, iMusicException {
		String url = "auth.do?cmd=GetTopMenu&";
		String param = "UserId=" + userId + "&ClientType=1";
		ArrayList<HotRadio> list = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
			JSONArray radioList = retObj.getJSONArray("List");
			list = JsonPaser.parseTopRadioMenu(radioList);
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "auth.do?cmd=GetTopMenu& error url=" + url + " param=" + param);
		}
		return list;
	}

	/**
	 * Each of clientType, version and deviceType is appended only when non-null and non-empty. For
	 * example, ("", "2.1", null) sends only UserId and Version.
	 */
	@Override
	public ArrayList<HashMap<String, Object>> GetHomeModules(int userid, String clientType, String version, String deviceType)
			throws IOException, iMusicException {
		String url = "auth.do?cmd=GetHomeModules&";
		String param = "UserId=" + userid;
		if (clientType != null && !"".equals(clientType)) {
			// The one-argument URLEncoder.encode uses the platform default charset, so an & or =
			// inside a value is escaped and cannot split the query string.
			param += "&ClientType=" + URLEncoder.encode(clientType);
		}
		if (version != null && !"".equals(version)) {
			param += "&Version=" + URLEncoder.encode(version);
		}
		if (deviceType != null && !"".equals(deviceType)) {
			param += "&DeviceType=" + URLEncoder.encode(deviceType);
		}
		ArrayList<HashMap<String, Object>> list = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
			JSONArray radioList = retObj.getJSONArray("ListItems");
			list = JsonPaser.parseModuleList(radioList);
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "queryPublicRadioList Error: url=" + url + " param=" + param);
		}
		return list;
	}

	@Override
	public ArrayList<HashMap<String, Object>> GetHomeModulesAsync(int userid, String clientType, String version, String deviceType)
			throws IOException, iMusicException {
		return null;
	}

	/**
	 * Sends the paging values as Page and PageSize together with Type. It returns null when the
	 * List array is missing or parseRadioActionList throws.
	 */
	@Override
	public ArrayList<HashMap<String, Object>> queryRadioAction(int userid, int radioid, int type, int start, int size) throws IOException,
			iMusicException {
		String url = "auth.do?cmd=QueryPRadioAction&";
		String param = "UserId=" + userid + "&RadioId=" + radioid + "&Page=" + start + "&PageSize=" + size + "&Type=" + type;
		ArrayList<HashMap<String, Object>> list = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
			JSONArray radioList = retObj.getJSONArray("List");
			list = JsonPaser.parseRadioActionList(radioList);
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "queryPublicRadioList Error: url=" + url + " param=" + param);
		}
		return list;
	}

	/**
	 * Unlike queryRadioInfo, the request sits inside the try and its errors are rethrown
	 * explicitly. ReturnLRC=1 is fixed and ReturnAnno is passed through as given.
	 */
	@Override
	public RadioInfo queryGuessYouLike(int userid, int start, int size, int ReturnAnno) throws IOException, iMusicException {
		String url = "auth.do?cmd=GuessYouLike&";
		String param = "UserId=" + userid + "&ReturnLRC=1&ReturnAnno=" + ReturnAnno + "&Page=" + start + "&Pagesize=" + size;
		RadioInfo info = new RadioInfo();
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
			info = JsonPaser.parseRadioInfo(retObj);
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			info = null;
			LogUtil.d(getClass().getName(), "queryTrackInfo Error: url=" + url + " param=" + param);
		}
		return info;
	}

	/**
	 * Sends the radio id as Id and reads the lowercase key list, unlike the List key used by the
	 * other list calls.
	 */
	@Override
	public ArrayList<HashMap<String, Object>> getComment(int userid, int radioid, int type, int start, int size) throws IOException, iMusicException {
		String url = "share.do?cmd=GetComment&";
		String param = "UserId=" + userid + "&Id=" + radioid + "&Page=" + start + "&Pagesize=" + size + "&Type=" + type;
		ArrayList<HashMap<String, Object>> list = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
			JSONArray radioList = retObj.getJSONArray("list");
			list = JsonPaser.parseRadioCommentList(radioList);
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "queryPublicRadioList Error: url=" + url + " param=" + param);
		}
		return list;
	}

	/**
	 * The third argument to the request is true here, while every other call in this class passes
	 * false. Each element of List is mapped by hand into a User with an attached UserAction, and
	 * only fields present in the reply are copied.
	 */
	@Override
	public ArrayList<User> QueryActionsByRadioId(int userId, int radioId, int page, int pagesize) throws IOException, iMusicException {
		ArrayList<User> users = new ArrayList<User>();
		String url = "auth.do?cmd=QueryActionsByRadioId&";
		String param = "RadioId=" + radioId + "&UserId=" + userId + "&Page=" + page + "&PageSize=" + pagesize;
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, true);
		// Any exception in parsing stops the loop and is printed, and the method returns null, as
		// the other calls do on failure.
		try {
			JSONArray list = object.getJSONArray("List");
			// An empty List gives an empty users list, not null.
			if (list != null && list.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject userObj = list.getJSONObject(i);
					User user = new User();
					// An absent UserId becomes 0 and an absent NickName an empty string, so these
					// two fields are always set.
					user.setUserId(userObj.isNull("UserId") ? 0 : userObj.getInt("UserId"));
					user.setNickName(userObj.isNull("NickName") ? "" : userObj.getString("NickName"));
					// An empty or "0" Sex maps to 0, and any other value, such as "2", maps to 1.
					// When Sex is absent, setSex is not called at all.
					if (!userObj.isNull("Sex")) {
						if (userObj.getString("Sex").equals("") || userObj.getString("Sex").equals("0")) {
							user.setSex((byte) 0);
						} else {
							user.setSex((byte) 1);
						}
					}
					user.setImage(userObj.isNull("HeadPortrait") ? "" : userObj.getString("HeadPortrait"));
					if (!userObj.isNull("Distance")) {
						user.setDistanceStr(userObj.getString("Distance"));
					}
					if (!userObj.isNull("Signing")) {
						user.setSigning(userObj.getString("Signing"));
					}
					UserAction action = new UserAction();
					// ActionId, ActionType and VIP arrive as strings and go through
					// Integer.valueOf, so a non-numeric value ends the mapping with a null result.
					if (!userObj.isNull("ActionId")) {
						action.setTargetId(Integer.valueOf(userObj.getString("ActionId")));
					}
					if (!userObj.isNull("ActionType")) {
						action.setType(Integer.valueOf(userObj.getString("ActionType")));
					}
					if (!userObj.isNull("ActionName")) {
						action.setTypeName(userObj.getString("ActionName"));
					}
					if (!userObj.isNull("Content")) {
						action.setContent(userObj.getString("Content"));
					}
					if (!userObj.isNull("ActionTime")) {
						action.setActionTime(userObj.getString("ActionTime"));
					}
					user.setUserAction(action);
					// Only the exact string "1" counts as online or followed; an absent key or any
					// other value gives false.
					if (!userObj.isNull("IsOnline") && "1".equals(userObj.getString("IsOnline"))) {
						user.setOnline(true);
					} else {
						user.setOnline(false);
					}
					if (!userObj.isNull("IsFollowed") && "1".equals(userObj.getString("IsFollowed"))) {
						user.setFollowed(true);
					} else {
						user.setFollowed(false);
					}
					if (!userObj.isNull("VIP")) {
						user.setVip(Integer.valueOf(userObj.getString("VIP")));
					}
					users.add(user);
				}
			}
		} catch (Exception e) {
			users = null;
			e.printStackTrace();
		}

		return users;
	}

	/**
	 * Works like getComment but reads List, and sends the type as QueryType with PageSize instead
	 * of Pagesize.
	 */
	@Override
	public ArrayList<HashMap<String, Object>> getCommentsById(int userid, int radioid, int type, int start, int size) throws IOException,
			iMusicException {
		String url = "share.do?cmd=GetCommentsById&";
		String param = "UserId=" + userid + "&Id=" + radioid + "&Page=" + start + "&PageSize=" + size + "&QueryType=" + type;
		ArrayList<HashMap<String, Object>> list = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
			JSONArray radioList = retObj.getJSONArray("List");
			list = JsonPaser.parseRadioComments(radioList);
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "queryPublicRadioList Error: url=" + url + " param=" + param);
		}
		return list;
	}

	/**
	 * Success means a numeric value of 0 or more under the lowercase result key, so "0" gives true
	 * and "-1" gives false. An unreadable reply is logged and reported as false rather than
	 * thrown.
	 */
	@Override
	public boolean deleteComment(int commentId) throws IOException, iMusicException {
		boolean isSuccess = false;
		String url = "share.do?cmd=DeleteComment&";
		String param = "Id=" + commentId;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
			String result = retObj.getString("result");
			int restult = Integer.valueOf(result);
			if (restult >= 0) {
				isSuccess = true;
			}
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "queryPublicRadioList Error: url=" + url + " param=" + param);
		}
		return isSuccess;
	}

	/**
	 * Reads ListItems and delegates to parseHomePageRadio, returning null when that fails.
	 */
	@Override
	public ArrayList<HashMap<String, Object>> queryHomePRadioList(int userId, int type, int page, int pagesize) throws IOException,
			iMusicException {
		String url = "auth.do?cmd=QueryHomePRadioList&";
		String param = "UserId=" + userId + "&Type=" + type + "&Page=" + page + "&PageSize=" + pagesize;
		ArrayList<HashMap<String, Object>> list = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
			JSONArray radioList = retObj.getJSONArray("ListItems");
			list = JsonPaser.parseHomePageRadio(radioList);
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "auth.do?cmd=QueryHomeUserList& Error: url=" + url + " param=" + param);
		}
		return list;
	}

	/**
	 * Mirrors queryHomePRadioList but parses the same ListItems key with parseHomePageUser.
	 */
	@Override
	public ArrayList<HashMap<String, Object>> queryHomeUserList(int userId, int type, int page, int pagesize) throws IOException,
			iMusicException {
		String url = "auth.do?cmd=QueryHomeUserList&";
		String param = "UserId=" + userId + "&Type=" + type + "&Page=" + page + "&PageSize=" + pagesize;
		ArrayList<HashMap<String, Object>> list = null;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
			JSONArray radioList = retObj.getJSONArray("ListItems");
			list = JsonPaser.parseHomePageUser(radioList);
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			list = null;
			LogUtil.d(getClass().getName(), "auth.do?cmd=QueryHomeUserList& Error: url=" + url + " param=" + param);
		}
		return list;
	}

}

/*
 * Calls the server's ring commands: fetching a random key, subscribing with that key, ordering a
 * ring by code and querying a track's ring status. Every method takes the user id from
 * iMusicApplication, passes 20000, 20000 and false to the request, and reads named string fields
 * from the JSON reply. Request errors propagate to the caller, while unreadable replies are logged
 * and replaced by a fallback value.
 */
package com.fenberen.api;

import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.RingStatus;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LogUtil;

import java.io.IOException;

import org.json.JSONObject;

public class RingApiImpl implements IRingApi {
	/**
	 * The path has no trailing &, so the parameter string starts with one. Returns the server's
	 * Result as an int, or -1 when it is missing or non-numeric.
	 */
	@Override
	public int queryRandomKey() throws IOException, iMusicException {
		String url = "auth.do?cmd=queryRandomkey";
		String param = "&UserId=" + iMusicApplication.getInstance().getUserId();
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, 20000, 20000,false);
		try {
			return Integer.valueOf(object.getString("Result"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * The key is sent as given, without URL encoding. The raw reply is printed to standard output
	 * before Result is read, and -1 is returned on failure.
	 */
	@Override
	public int subscribeRing(String randomKey) throws IOException, iMusicException {
		String url = "auth.do?cmd=subscribeRing&";
		String param = "Randomkey=" + randomKey + "&UserId=" + iMusicApplication.getInstance().getUserId();
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, 20000, 20000,false);
		System.out.println("subscribeRing:" + retObj);
		try {
			return Integer.valueOf(retObj.getString("Result"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * RingType=1 and IsDeFault=1 are fixed. Returns 0, not -1, when Result cannot be read.
	 */
	@Override
	public int orderRing(String ringCode) throws IOException, iMusicException {
		int result = 0;
		String url = "auth.do?cmd=orderRing&";
		String param = "RingCode=" + ringCode + "&RingType=1&IsDeFault=1&UserId=" + iMusicApplication.getInstance().getUserId();
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, 20000, 20000,false);
		try {
			result = Integer.valueOf(object.getString("Result"));
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "orderRing Error: url=" + url + param);
			LogUtil.e(getClass().getName(), "", e);
		}
		return result;
	}

	/**
	 * Always returns a RingStatus. Fields are set in order, so a failure on a later key such as
	 * IsRingUser keeps the price and MdmcId already set.
	 */
	@Override
	public RingStatus queryRingStatus(int trackId) throws IOException, iMusicException {
		RingStatus status = new RingStatus();
		String url = "auth.do?cmd=queryUserStatus&";
		String param = "TrackId=" + trackId + "&UserId=" + iMusicApplication.getInstance().getUserId();
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, 20000, 20000,false);
		try {
			status.setPrice(Integer.valueOf(retObj.getString("Price")));
			status.setMdmcId(retObj.getString("MdmcId"));
			// compareToIgnoreCase with "1" returns 0 only for the string "1".
			status.setRingUser(retObj.getString("IsRingUser").compareToIgnoreCase("1") == 0 ? true : false);
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "queryRingStatus Error: url=" + url + param);
			LogUtil.e(getClass().getName(), "", e);
		}
		return status;
	}

}

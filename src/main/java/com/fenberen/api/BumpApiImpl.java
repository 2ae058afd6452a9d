package com.fenberen.api;

import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.bump.BumpReq;
import com.fenberen.model.bump.BumpRes;
import com.fenberen.model.bump.Candidate;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.LogUtil;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 撞一下: the bump request sends what this phone plays and when it was bumped; the server answers
 * with a bump id and the phones bumped at the same moment (candidates).
 */
public class BumpApiImpl implements IBumpApi {

	@Override
	public BumpRes requestBump(BumpReq req) throws iMusicException, IOException {
		String url = "auth.do?cmd=requestBump&";
		String param = "UserId=" + iMusicApplication.getInstance().getUserId()
				+ "&EndTime=" + req.getEndTime()
				+ "&CellId=" + URLEncoder.encode(String.valueOf(req.getCellId()))
				+ "&ClientIP=" + URLEncoder.encode(String.valueOf(req.getClientIP()))
				+ "&WifiAPMac=" + URLEncoder.encode(String.valueOf(req.getWifiAPMac()))
				+ "&RadioId=" + req.getRadioId()
				+ "&MusicId=" + req.getMusicId()
				+ "&MusicName=" + URLEncoder.encode(req.getMusicName() == null ? "" : req.getMusicName())
				+ "&Singer=" + URLEncoder.encode(req.getSinger() == null ? "" : req.getSinger())
				+ "&ImageUrl=" + URLEncoder.encode(req.getImageUrl() == null ? "" : req.getImageUrl());
		BumpRes res = null;
		// IOException and iMusicException are rethrown. A reply that can't be read gives null.
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			res = parseBumpRes(retObj);
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "requestBump Error: url=" + url + param);
			LogUtil.e(getClass().getName(), "", e);
		}
		return res;
	}

	/**
	 * Tells the server which candidates the user agreed to.
	 */
	@Override
	public void feedback(BumpRes res) throws IOException {
		String url = "auth.do?cmd=bumpFeedback&";
		StringBuilder agreed = new StringBuilder();
		if (res.getCandidate() != null) {
			for (Candidate cand : res.getCandidate()) {
				if (cand.isAgreed())
					agreed.append(cand.getBumpId()).append("|");
			}
		}
		String param = "UserId=" + iMusicApplication.getInstance().getUserId()
				+ "&BumpId=" + res.getBumpId()
				+ "&Agree=" + URLEncoder.encode(agreed.toString());
		try {
			HttpRequest.HttpRequest4JsonObj(url, param, false);
		} catch (iMusicException e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	private BumpRes parseBumpRes(JSONObject obj) throws Exception {
		BumpRes res = new BumpRes();
		if (!obj.isNull("BumpId"))
			res.setBumpId(obj.getInt("BumpId"));
		if (!obj.isNull("Candidates")) {
			JSONArray array = obj.getJSONArray("Candidates");
			Candidate[] cands = new Candidate[array.length()];
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Candidate cand = new Candidate();
				if (!o.isNull("BumpId"))
					cand.setBumpId(o.getInt("BumpId"));
				if (!o.isNull("UserId"))
					cand.setUserId(o.getInt("UserId"));
				if (!o.isNull("Nick"))
					cand.setNick(o.getString("Nick"));
				if (!o.isNull("Phone"))
					cand.setPhone(o.getString("Phone"));
				if (!o.isNull("Sex"))
					cand.setSex(o.getString("Sex"));
				if (!o.isNull("Distance"))
					cand.setDistance(o.getInt("Distance"));
				if (!o.isNull("RadioId"))
					cand.setRadioId(o.getInt("RadioId"));
				if (!o.isNull("MusicId"))
					cand.setMusicId(o.getInt("MusicId"));
				if (!o.isNull("MusicName"))
					cand.setMusicName(o.getString("MusicName"));
				if (!o.isNull("Singer"))
					cand.setSinger(o.getString("Singer"));
				if (!o.isNull("ImageUrl"))
					cand.setImageUrl(o.getString("ImageUrl"));
				cands[i] = cand;
			}
			res.setCandidate(cands);
		}
		return res;
	}
}

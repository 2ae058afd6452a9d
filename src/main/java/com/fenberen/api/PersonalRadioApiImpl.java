/*
 * Client for the personal-radio server calls, with no fields and no state kept between calls. Each
 * method builds a relative "auth.do?cmd=..." path and a query string and sends them through
 * HttpRequest; publishing sends a JSON body by POST instead. The JSON reply becomes RadioInfo
 * objects through JsonPaser, or a status number or flag. Picture upload goes to an address from
 * the application properties through FileUtil.HttpUpload. iMusicException and IOException from a
 * request reach the caller; most other failures are logged and turned into null, -1 or false.
 */
package com.fenberen.api;

import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.JsonPaser;
import com.fenberen.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalRadioApiImpl implements IPersonalRadioApi {
	@Override
	public ArrayList<RadioInfo> queryRadioList(int userId, int sortType,
			int page, int pagesize) throws IOException, iMusicException {
		String url = "auth.do?cmd=QueryPRadioList&";
		String param = "UserId=" + userId + "&Sort=" + sortType + "&Page="
				+ page + "&Pagesize=" + pagesize;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			JSONArray radioList = retObj.getJSONArray("ListItems");
			int totalSize = 0;
			// TotalRadioListSize is parsed only for page 0 or 1; on those pages a missing or
			// non-numeric value throws and ends in the null return below.
			if (page == 1 || page == 0) {
				totalSize = Integer.valueOf(retObj
						.getString("TotalRadioListSize"));
			}
			return JsonPaser
					.parsePersonalRadioInfoList(radioList);
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Failures other than the two rethrown types, such as a reply without ListItems, end
			// here, so callers get null rather than an exception.
			LogUtil.d(this.getClass().getName(), "queryRadioList Error: url="
					+ url + " param=" + param);
		}

		return null;
	}

	@Override
	public ArrayList<RadioInfo> queryRadioListByUser(int userId,
			int targetUserId, int page, int pagesize) throws IOException,
			iMusicException {
		// 请求参数
		String url = "auth.do?cmd=QueryPRadioListByUser&";
		String param = "UserId=" + userId + "&TargetUserId=" + targetUserId
				+ "&Page=" + page + "&Pagesize=" + pagesize;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			JSONArray radioList = retObj.getJSONArray("ListItems");
			int totalSize = 0;
			// As in queryRadioList, a bad TotalRadioListSize only matters on page 0 or 1.
			if (page == 1 || page == 0) {
				totalSize = Integer.valueOf(retObj
						.getString("TotalRadioListSize"));
			}
			return JsonPaser
					.parsePersonalRadioInfoList(radioList);
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "queryRadioList Error: url="
					+ url + " param=" + param);
		}

		return null;
	}

	@Override
	public RadioInfo queryRadioInfo(int userId, int radioId, int ReturnAnno,
			int page, int pagesize) throws IOException, iMusicException {
		String url = "auth.do?cmd=QueryPRadioInfo&";
		// ReturnLRC is always sent as 0; the caller chooses only ReturnAnno and the paging values.
		String param = "UserId=" + userId + "&ReturnLRC=0" + "&RadioId="
				+ radioId + "&Page=" + page + "&Pagesize=" + pagesize
				+ "&ReturnAnno=" + ReturnAnno;
		// The pre-built RadioInfo is replaced by the parsed one on success and is not returned on
		// failure, where the result is null.
		RadioInfo info = new RadioInfo();
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			info = JsonPaser.parsePersonalRadioInfo(retObj);
			return info;
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "queryRadioInfo Error: url="
					+ url + " param=" + param);
		}

		return null;
	}

	@Override
	public int PublishRadio(int userId, RadioInfo radio) throws IOException,
			iMusicException {
		String url = "auth.do?cmd=PublishPRadio";

		try {
			JSONObject obj = new JSONObject();
			obj.put("UserId", userId);
			// The radio goes in as a JSON string under "Radio", not as a nested object, so the
			// server receives it as text inside the body.
			obj.put("Radio", JsonPaser.toJSONString(radio));
			obj = HttpRequest.HttpRequest4JsonObjWithPost(url, obj, 10000,
					10000, false);
			// The new RadioId from the reply is the result; -1 below means the request succeeded
			// but the reply could not be read.
			return obj.getInt("RadioId");
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "PublishRadio Error: url="
					+ url);
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int updateRadioInfo(int userId, RadioInfo radio) throws IOException,
			iMusicException {
		// Uses the same PublishPRadio command as PublishRadio, but sends the radio as a
		// URL-encoded query value instead of a POST body; the one-argument URLEncoder.encode uses
		// the platform default charset.
		String url = "auth.do?cmd=PublishPRadio&";
		String param = "UserId=" + userId + "&Radio="
				+ URLEncoder.encode(JsonPaser.toJSONString(radio));

		try {
			JSONObject obj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			return obj.getInt("RadioId");
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "PublishRadio Error: url="
					+ url + " param=" + param);
		}
		return -1;
	}

	@Override
	public String[] actionFeedback(int userId, int radioId, int action,
			int trackId, int isUseScore) throws IOException, iMusicException {
		String url = "auth.do?cmd=TopdownPRadio&";
		String param = "UserId=" + userId + "&Action=" + action + "&RadioId="
				+ radioId + "&TrackId=" + trackId + "&IsUseScore=" + isUseScore;
		// The request is outside the try, so its exceptions reach the caller directly.
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		String[] ret = null;
		try {
			// Slot layout: 0 Top, 1 Down, 2 AddExp, 3 SendMsg, 4 UserScore, 5 Flowers, 6 Eggs.
			// Slots 5 and 6 stay null when the reply has no such key.
			ret = new String[7];
			ret[0] = retObj.getInt("Top") + "";// 顶
			ret[1] = retObj.getInt("Down") + "";// 踩
			ret[3] = retObj.getString("SendMsg");// 消息-系统
			ret[4] = retObj.getInt("UserScore") + "";// 用户魅力值
			if (!retObj.isNull("Flowers")) {
				ret[5] = retObj.getInt("Flowers") + "";// 鲜花（魅力值）
			}
			if (!retObj.isNull("Eggs")) {
				ret[6] = retObj.getInt("Eggs") + "";// 鸡蛋（魅力值）
			}
		} catch (Exception e) {
			// A missing Top, Down, SendMsg or UserScore makes the whole result null.
			LogUtil.d(this.getClass().getName(), "PublishRadio Error: url="
					+ url + " param=" + param);
			return null;
		}
		try {
			// AddExp is optional; if it is absent the catch swallows the error and ret[2] stays
			// null while the other slots are still returned.
			ret[2] = retObj.getInt("AddExp") + "";// 经验值，此参数可能不返回
		} catch (Exception e) {
		}

		return ret;
	}

	@Override
	public String saveRadioPic(int userId, int radioId, String oldURL,
			String smallPic, String bigPic) throws IOException,
			iMusicException {
		String url = null;
		// Without loaded properties there is no upload address, so the method returns null without
		// sending anything.
		if (iMusicApplication.getInstance().getProperties() != null) {
			url = iMusicApplication.getInstance().getProperties()
					.getPortaitUpUrl()
					+ "UpFile3?";
		}
		if (url == null) {
			return null;
		}
		// 增加参数到URL
		String param = "UserId=" + userId + "&FileType=2&OldURL="
				+ URLEncoder.encode(oldURL == null ? "" : oldURL) + "&Pid="
				+ radioId;
		Map<String, File> fileParams = new HashMap<String, File>();
		// The small and big images go under the form names PortraitFile and BigPortraitFile, both
		// sent as image/jpeg.
		fileParams.put("PortraitFile", new File(smallPic));
		fileParams.put("BigPortraitFile", new File(bigPic));
		try {
			String retStr = FileUtil.HttpUpload(url + param, null, fileParams,
					"image/jpeg");
			JSONObject retObj = new JSONObject(retStr);
			// A reply carrying exId is a server-side error. It becomes an iMusicException with
			// that code and exDesc, and the next catch rethrows it unchanged.
			if (!retObj.isNull("exId")) {
				int exid = Integer.valueOf(retObj.getString("exId"));
				String desc = retObj.getString("exDesc");
				throw new iMusicException(exid, desc);
			}
			String smallUrl = retObj.getString("URL");
			String bigUrl = retObj.getString("Big");
			// Both addresses are joined with "|", e.g. "s.jpg" and "b.jpg" give "s.jpg|b.jpg";
			// callers split on that character.
			return smallUrl + "|" + bigUrl;
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Unlike the other methods, any other failure here, such as an unreadable reply,
			// becomes an iMusicException with code 0 instead of a null result.
			throw new iMusicException(0, "上传头像失败，请重新上传");
		}

	}

	@Override
	public int removeRadio(int userId, int radioId) throws IOException,
			iMusicException {
		String url = "auth.do?cmd=RemovePRadio&";
		String param = "UserId=" + userId + "&RadioId=" + radioId;
		try {
			JSONObject obj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			// Rt from the reply is returned as is; -1 means the reply could not be read.
			return obj.getInt("Rt");
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "removeRadio Error: url="
					+ url + " param=" + param);
		}
		return -1;
	}

	@Override
	public int addMusicToRadio(int userId, int radioId, int trackId)
			throws IOException, iMusicException {
		String url = "auth.do?cmd=UpdatePRadioPlaylist&";
		String param = "UserId=" + userId;
		try {
			// Builds {"RadioId":radioId,"Add":[{"TrackId":trackId}]}, which is URL-encoded into
			// the Radio parameter. If building it fails, -1 is returned before any request is
			// made.
			JSONObject obj = new JSONObject();
			obj.put("RadioId", radioId);
			JSONArray array = new JSONArray();
			JSONObject Trackobj = new JSONObject();
			Trackobj.put("TrackId", trackId);
			array.put(Trackobj);
			obj.put("Add", array);
			param += "&Radio=" + URLEncoder.encode(obj.toString());
		} catch (Exception e) {
			LogUtil.e("", "", e);
			return -1;
		}
		try {
			JSONObject obj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			return obj.getInt("Rt");
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "removeRadio Error: url="
					+ url + " param=" + param);
		}
		return -1;
	}

	@Override
	public int addRadioFav(int userId, int radioId) throws IOException,
			iMusicException {
		String url = "auth.do?cmd=AddFavorPRadio&";
		String param = "UserId=" + userId + "&RadioId=" + radioId;
		try {
			JSONObject obj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			// Rt from the reply is the result, with -1 when it is missing.
			return obj.getInt("Rt");
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "addRadio2Fav Error: url="
					+ url + " param=" + param);
		}
		return -1;
	}

	@Override
	public int removeRadioFav(int userId, int radioId) throws IOException,
			iMusicException {
		String url = "auth.do?cmd=RemoveFavorPRadio&";
		String param = "UserId=" + userId + "&RadioId=" + radioId;
		try {
			JSONObject obj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			// Same reply handling as addRadioFav: Rt is returned, or -1 when it is missing.
			return obj.getInt("Rt");
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "addRadio2Fav Error: url="
					+ url + " param=" + param);
		}
		return -1;
	}

	@Override
	public ArrayList<RadioInfo> queryFavListByUser(int userId,
			int targetUserId, int page, int pagesize) throws IOException,
			iMusicException {
		String url = "auth.do?cmd=QueryFavorPRadioList&";
		String param = "UserId=" + userId + "&TargetUserId=" + targetUserId
				+ "&Page=" + page + "&Pagesize=" + pagesize;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			JSONArray radioList = retObj.getJSONArray("ListItems");
			int totalSize = 0;
			// Same first-page rule as queryRadioList, here for the favourites list.
			if (page == 1 || page == 0) {
				totalSize = Integer.valueOf(retObj
						.getString("TotalRadioListSize"));
			}
			return JsonPaser
					.parsePersonalRadioInfoList(radioList);
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "queryRadioList Error: url="
					+ url + " param=" + param);
		}

		return null;
	}

	@Override
	public boolean feedbackNoSongsSearch(int userId, String singer,
			String songName, String description) throws IOException,
			iMusicException {
		boolean success = false;
		final String url = "auth.do?cmd=feedbackNoSongsSearch&";
		// The encoding runs outside the try, so a null singer, song name or description throws
		// NullPointerException straight to the caller.
		String param = "UserId=" + userId + "&Singer="
				+ URLEncoder.encode(singer) + "&SongName="
				+ URLEncoder.encode(songName) + "&Description="
				+ URLEncoder.encode(description);
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			int result = retObj.getInt("Result");
			// Only a Result of exactly 0 counts as success; any other value logs the server's Desc
			// and returns false.
			if (result == 0) {
				success = true;
			} else {
				String desc = retObj.getString("Desc");
				LogUtil.e(this.getClass().getName(), desc);
			}
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Other failures leave success false, so the caller cannot tell them from a rejected
			// request.
			e.printStackTrace();
		}
		return success;
	}

	@Override
	public boolean radioPublishToHomePage(int radioId, int userId)
			throws IOException, iMusicException {
		boolean success = false;
		final String url = "auth.do?cmd=applyPRadio2Home&";
		String param = "UserId=" + userId + "&RadioId=" + radioId;
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,
					false);
			int result = retObj.getInt("Result");
			// Unlike feedbackNoSongsSearch, any non-negative Result counts as success here.
			if (result >= 0) {
				success = true;
			} else {
				String desc = retObj.getString("Desc");
				LogUtil.e(this.getClass().getName(), desc);
			}
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

}

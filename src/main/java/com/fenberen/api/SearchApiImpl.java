/*
 * Searches for tracks in three ways: local database lookups, a paged server search, and server
 * queries for personal radios and typed-text suggestions. Each local lookup first splits the
 * search text into a song name and a singer, stores them in the two fields, then passes them to
 * the application's database interface, so the fields hold only the split of the most recent local
 * query. Server methods build a query string, fetch JSON through HttpRequest and turn it into
 * model objects. Network and server exceptions reach the caller, while parse failures are logged.
 */
package com.fenberen.api;

import android.content.Context;

import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.Keyword;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.JsonPaser;
import com.fenberen.util.LogUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchApiImpl implements ISearchApi {
	
	/**
	 * Set by setSearchContentFormat and read right after by the local query methods; both start
	 * empty.
	 */
	private String songName = "";
	private String singer = "";
	
	/**
	 * The context is not kept.
	 */
	public SearchApiImpl(Context context) {
		super();
	}

	@Override
	public PlayList queryFromLocal(String searchContent) {
		setSearchContentFormat(searchContent);
		return iMusicApplication.getInstance().getDatabaseInterface().queryLocalPlayList(this.songName, this.singer);
	}

	@Override
	public PlayList queryFromBuffer(String searchContent) {
		setSearchContentFormat(searchContent);
		return iMusicApplication.getInstance().getDatabaseInterface().queryFromFavoritesOrBuffer(this.songName, this.singer, -1);
	}

	@Override
	public PlayList queryFromFavorites(String searchContent) {
		setSearchContentFormat(searchContent);
		return iMusicApplication.getInstance().getDatabaseInterface().queryFromFavoritesOrBuffer(this.songName, this.singer, -2);
	}

	@Override
	public PlayList queryFromLocalMusic(String searchContent) {
		setSearchContentFormat(searchContent);
		return iMusicApplication.getInstance().getDatabaseInterface().queryFromLocalMusic(this.songName, this.singer, -2);
	}

	/**
	 * Takes the first token as the song name and the second as the singer, and drops later tokens,
	 * so "a b c" gives song "a" and singer "b". Whitespace-only text splits into no tokens and
	 * clears both fields.
	 */
	public void setSearchContentFormat(String searchContent) {
		String[] content = getSearchContent(searchContent);
		if (content.length > 1) {
			this.songName = content[0];
			this.singer = content[1];
		} else if (content.length == 1) {
			this.songName = content[0];
			this.singer = "";
		} else {
			this.songName = "";
			this.singer = "";
		}
	}

	public static String[] getSearchContent(String searchContent) {
		String[] content = {"", "", "", "", ""};
		// Empty text returns the five empty strings, which the length check in
		// setSearchContentFormat reads as an empty song and singer. Leading whitespace yields an
		// empty first token, so " a" gives song "" and singer "a".
		if (searchContent.length() > 0) {
			content = searchContent.split("[\\t \\n]+");
		}
		return content;
	}

	@Override
	public PlayList queryFromServer(String searchContent, int page)
			throws IOException, iMusicException {
		PlayList retList = new PlayList();
		String url = "search.do?cmd=QueryMusicWI&";
		String param = "Keyword="
				+ URLEncoder.encode(searchContent)
				+ "&ReturnLRC=0&Type=1&PageSize=20&PageIndex=" + page;
		// Called outside the try, so IOException and iMusicException from the request reach the
		// caller.
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			JSONObject resultObj = object.getJSONObject("Result");
			retList.setTotalNum(resultObj.getInt("TotalNum"));
			JSONArray list = resultObj.getJSONArray("List");
			for (int i = 0; i < list.length(); i++) {
				PlayListItem item = JsonPaser.parsePlayListItem(list
						.getJSONObject(i));
				if (item != null) {
					retList.addItem(item);
				}
			}
		} catch (Exception e) {
			// A parse failure keeps any items added before it and returns that partial list.
			LogUtil.d(this.getClass().getName(), "queryFromServer Error: url="
					+ url);
		}
		return retList;
	}

	@Override
	public ArrayList<RadioInfo> searchRadioList(int userid,String keyword,int page,int pageSize)
			throws IOException, iMusicException{
		String url = "auth.do?cmd=SearchPRadio&";
		String param = "UserId=" + userid + "&Keyword="+URLEncoder.encode(keyword)+"&Page="+page+"&PageSize="+pageSize;
		ArrayList<RadioInfo> list = new ArrayList<RadioInfo>();
		try {
			JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param,false);
			JSONArray jsonArr = object.getJSONArray("ListItems");
			list = JsonPaser.parsePersonalRadioInfoList(jsonArr);
		}catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(),
					"queryPublicRadioList Error: url="+url+" param=" + param);
			// Parse failures give null rather than an empty list, so callers must check for null.
			list = null;
		}
		return list;
	}

	/**
	 * Asks the server for search words that match the typed text. The answer is
	 * {"Result":{"List":[{"DisplayName":"..."}, ...]}}. Any failure gives an empty list, because
	 * the search boxes call this while the user types.
	 */
	@Override
	public List<Keyword> queryKeyword(String searchContent) {
		List<Keyword> keywords = new ArrayList<Keyword>();
		String url = "search.do?cmd=QueryKeyword&";
		String param = "Keyword=" + URLEncoder.encode(searchContent);
		try {
			JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
			JSONArray list = object.getJSONObject("Result").getJSONArray("List");
			for (int i = 0; i < list.length(); i++) {
				JSONObject obj = list.getJSONObject(i);
				// Entries whose DisplayName is missing or JSON null are skipped.
				if (!obj.isNull("DisplayName")) {
					Keyword keyword = new Keyword();
					keyword.setDisplayName(obj.getString("DisplayName"));
					keywords.add(keyword);
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "queryKeyword Error: url=" + url + " param=" + param);
		}
		return keywords;
	}
}

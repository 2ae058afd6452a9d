/*
 * Wraps system-level server calls: the version check, bug and event reports, base-URL and property
 * lookups, and announcement fetching. Most calls send ClientType 1 and the application version.
 * Where a reply is parsed, request exceptions propagate, while parse failures are logged and yield
 * null or an empty result. The property and announcement queries also save the raw JSON reply as
 * database settings.
 */
package com.fenberen.api;

import android.os.Build;

import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.AdvItem;
import com.fenberen.model.ClientVersion;
import com.fenberen.model.SystemProperties;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.JsonPaser;
import com.fenberen.util.LogUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class SystemApiImpl implements ISystemApi {

	@Override
	public ClientVersion queryClientVersion() throws IOException, iMusicException {
		String url = "auth.do?cmd=queryVersion&";
		String param = "ClientType=" + 1 + "&Version=" + iMusicApplication.getInstance().getVersion() + "&Model=" + URLEncoder.encode(android.os.Build.MODEL);
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
		ClientVersion clientVersion = null;
		try {
			// A parse failure leaves clientVersion null.
			clientVersion = JsonPaser.parseClientVersion(retObj);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "queryClientVersion Error: url=" + url);
		}
		return clientVersion;
	}

	@Override
	public void reportBug(String content) throws IOException {
		String url = "auth.do?cmd=sinaWeibo&";
		String param = "Content=" + URLEncoder.encode(content);
		// The response is ignored; only IOException reaches the caller.
		HttpRequest.HttpRequest4String(url, param, false);
	}

	@Override
	public void report(String type,String content)  {
		// Every exception, including network errors, is swallowed, so reporting never affects the
		// caller.
		try{
		String url = "_report.jpg?";
		String param = "Type="+type+"&ClientType=" + 1 + "&Version=" + iMusicApplication.getInstance().getVersion() + "&UserId="
			+ iMusicApplication.getInstance().getUserId() + "&Model=" + URLEncoder.encode(android.os.Build.MODEL)+ "&Content="+URLEncoder.encode(content);
		HttpRequest.HttpRequest4String(url, param, false);
		}catch(Exception ex){}
	}

	@Override
	public void reportUserAction(String type,String content,String source) {
		try{
			// Sends nothing until system properties carrying a non-empty report URL have been
			// loaded.
			if(iMusicApplication.getInstance().getProperties()==null||
				iMusicApplication.getInstance().getProperties().getReportUrl()==null||
				iMusicApplication.getInstance().getProperties().getReportUrl().length()==0)
				return;
			String url = "a.gif?";
			String param = "T="+URLEncoder.encode(type)+"&R="+URLEncoder.encode(content)+"&A="+URLEncoder.encode(source)+"&CT=" + 1 + "&Ver=" + iMusicApplication.getInstance().getVersion() + "&U="
						+ iMusicApplication.getInstance().getUserId() + "&M=" + URLEncoder.encode(android.os.Build.MODEL);
			// The report URL from the properties is the base and a.gif? is the path; the reply is
			// ignored.
			HttpRequest.HttpRequest4JsonObj(iMusicApplication.getInstance().getProperties().getReportUrl(),url, param, 10000, 10000, false);
			}catch(Exception ex){}
		
	}
	
	@Override
	public String queryUrl() throws IOException, iMusicException {
		String url = "UrlQuery?";
		String param = "";
		JSONObject object =  HttpRequest.HttpRequest4JsonObj(url, param,false);
		String baseUrl = null;
		try {
			// The Url value is trimmed; a missing key leaves baseUrl null.
			baseUrl = object.getString("Url").trim();
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "queryUrl Error: url=" + url);
		}
		return baseUrl;
	}

	@Override
	public SystemProperties querySystemProperties() throws IOException, iMusicException {
		String url = "PropertiesQuery?";
		String param = "&Version=" + iMusicApplication.getInstance().getVersion() +"&OS=Android";
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param,false);
		SystemProperties prop = null;
		try {
			prop = JsonPaser.parseSystemProperties(retObj);
			// Saved only after parsing succeeds, because a parse exception skips this line; the
			// raw reply is stored, not the parsed object.
			iMusicApplication.getInstance().getDatabaseInterface().addSetting("prevProperties", retObj.toString());
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "queryUrl Error: url=" + url);
		}
		return prop;
	}

	@Override
	public ArrayList<AdvItem> queryAdvs(int userId) throws IOException,
			iMusicException {
		ArrayList<AdvItem> advList = new ArrayList<AdvItem>();
		// Latitude goes in Y and longitude in X.
		String locationParam = "&Y="+iMusicApplication.getInstance().getLocation().getLatitude()+"&X="+iMusicApplication.getInstance().getLocation().getLongitude();
		String url="AnnounceQuery?";
		// Request errors are thrown before the try, so they reach the caller.
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, "ClientType=" + 1 + "&UserId=" + userId + "&Version=" + iMusicApplication.getInstance().getVersion()+locationParam+"&CellID="+iMusicApplication.getInstance().getCellId(),false);
		try{
			// On a parse failure the empty list created above is returned and prevAdv is not
			// updated.
			advList = JsonPaser.parseAdv(retObj);
			iMusicApplication.getInstance().getDatabaseInterface().addSetting("prevAdv", retObj.toString());
		}catch(Exception ex){
			LogUtil.d(this.getClass().getName(), "queryUrl Error: url=" + url);
		}
		return advList;
	}
	
	
}

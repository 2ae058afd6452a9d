/*
 * Fetches the home-screen task list for a user from the server and parses its ListItems array.
 */
package com.fenberen.api;

import com.fenberen.iMusicException;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.JsonPaser;
import com.fenberen.util.LogUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskApiImpl implements ITaskApi {

	@Override
	public ArrayList<HashMap<String, Object>> GetHomeTasks(int userid,String clientType, String version,
			String deviceType) throws IOException, iMusicException {
		String url = "auth.do?cmd=GetHomeTasks&";
		String param = "UserId=" + userid ;
		// Each optional field is appended only when non-null and non-empty, so userid 5,
		// clientType "1", version null and deviceType "" give UserId=5&ClientType=1.
		if(clientType!=null&&!"".equals(clientType)){
			param += "&ClientType=" +URLEncoder.encode(clientType);
		}
		if(version!=null&&!"".equals(version)){
			param += "&Version="+URLEncoder.encode(version);
		}
		if(deviceType!=null&&!"".equals(deviceType)){
			param += "&DeviceType="+URLEncoder.encode(deviceType);
		}
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param,false);
			JSONArray jsonArr = object.getJSONArray("ListItems");
			list = JsonPaser.parseTaskList(jsonArr);
		}catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(),
					"getHomeTask Error: url="+url+" param=" + param);
			// Network and server exceptions are rethrown above; any other failure, such as a
			// missing ListItems key, returns null instead of a list.
			list = null;
		}
		return list;
	}

}

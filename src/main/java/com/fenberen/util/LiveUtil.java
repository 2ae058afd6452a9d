package com.fenberen.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 当前直播的评论数据，离开播放页后再回来时用来恢复评论列表；最新的在最前面。
 */
public class LiveUtil {

	private static final List<HashMap<String, Object>> liveDatas = Collections
			.synchronizedList(new ArrayList<HashMap<String, Object>>());

	public static List<HashMap<String, Object>> getLiveDatas() {
		return liveDatas;
	}

	public static void addLiveData(HashMap<String, Object> map) {
		liveDatas.add(0, map);
	}
}

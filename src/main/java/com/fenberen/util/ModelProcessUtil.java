package com.fenberen.util;

import com.fenberen.model.PlayListItem;

import java.util.ArrayList;

public class ModelProcessUtil {

	/**
	 * 取出歌曲列表中每首歌的id，顺序不变；列表为null时返回空列表
	 */
	public static ArrayList<Integer> getTrackIdsFromPlayListItemList(ArrayList<PlayListItem> items) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (items != null) {
			for (PlayListItem item : items) {
				if (item != null) {
					ids.add(item.getTrackId());
				}
			}
		}
		return ids;
	}
}

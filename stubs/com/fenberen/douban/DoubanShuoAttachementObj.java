// Stand-in for the Douban client's DoubanShuoAttachementObj, written for this project: the media
// list attached to a Douban "shuo" post.
package com.fenberen.douban;

import java.util.List;

public class DoubanShuoAttachementObj {

	private List<DoubanShuoMediaObj> medias;

	public void setMedias(List<DoubanShuoMediaObj> medias) {
		this.medias = medias;
	}
}

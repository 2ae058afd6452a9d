// Stand-in for the Douban client's DoubanShuoMediaObj, written for this project: one media item
// (type and source URL) attached to a Douban "shuo" post.
package com.fenberen.douban;

public class DoubanShuoMediaObj {

	private String type;
	private String src;

	public void setType(String type) {
		this.type = type;
	}

	public void setSrc(String src) {
		this.src = src;
	}
}

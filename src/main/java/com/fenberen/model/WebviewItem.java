package com.fenberen.model;

/**
 * A page to open in a web view.
 */
public class WebviewItem {

	private String title;
	private String url;
	private String target;

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getTarget() {
		return target;
	}
}

package com.fenberen.model;

/**
 * The newest client version as the server announces it.
 */
public class ClientVersion {

	private String desc;
	private String downloadUrl;
	private String[] ignoreVersion;//不再提示升级的版本
	private String size;
	private String updateDate;
	private String version;

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String[] getIgnoreVersion() {
		return ignoreVersion;
	}

	public void setIgnoreVersion(String[] ignoreVersion) {
		this.ignoreVersion = ignoreVersion;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}

package com.fenberen.model;

/**
 * 上传记录.
 */
public class UploadRecord {
	
	/**
	 * Every field starts at the Java default (0, or null for references) and no setter checks its
	 * input, so a new record has no play list item and no upload id until they are set.
	 */
	private PlayListItem playListItem;
	/** 数据总大小 */
	private long totalSize;
	/** 已上传大小 */
	private long uploadedSize;
	/** uid */
	private int uId;
	/** 是否上传完成. */
	private int isDone;
	/** 上传ID. */
	private String uploadId;
	/** 上传分块大小. */
	private int preBlkSize;
	/** 上传起点. */
	private long startPoint;
	
	/** 上传结果. */
	private int result;
	/** 上传描述. */
	private String dJSec;
	
	/** 上传权限. */
	private int rightsType;
	/** 文件后缀. */
	private String filePostfix;
	
	
	/**
	 * Instantiates a new upload record.
	 */
	public UploadRecord() {
	}
	
	/**
	 * Gets the play list item.
	 * 
	 * @return the play list item
	 */
	public PlayListItem getPlayListItem() {
		return playListItem;
	}

	/**
	 * Sets the play list item.
	 * 
	 * @param playListItem the new play list item
	 */
	public void setPlayListItem(PlayListItem playListItem) {
		this.playListItem = playListItem;
	}

	/**
	 * Gets the total size.
	 * 
	 * @return the total size
	 */
	public long getTotalSize() {
		return totalSize;
	}
	
	/**
	 * Sets the total size.
	 * 
	 * @param totalSize the new total size
	 */
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
	
	/**
	 * Gets the uploaded size.
	 * 
	 * @return the uploaded size
	 */
	public long getUploadedSize() {
		return uploadedSize;
	}

	/**
	 * Sets the uploaded size.
	 * 
	 * @param uploadedSize the new uploaded size
	 */
	public void setUploadedSize(long uploadedSize) {
		// Stored exactly as given; nothing here keeps it at or below totalSize or ties it to
		// startPoint, so callers must keep those consistent.
		this.uploadedSize = uploadedSize;
	}

	/**
	 * Gets the checks if is done.
	 * 
	 * @return the checks if is done
	 */
	public int getIsDone() {
		return isDone;
	}

	/**
	 * Sets the checks if is done.
	 * 
	 * @param isDone the new checks if is done
	 */
	public void setIsDone(int isDone) {
		// Kept as an int rather than a boolean, so any int is accepted; this class gives no
		// meaning to particular values.
		this.isDone = isDone;
	}

	/**
	 * Gets the upload id.
	 * 
	 * @return the upload id
	 */
	public String getUploadId() {
		return uploadId;
	}

	/**
	 * Sets the upload id.
	 * 
	 * @param uploadId the new upload id
	 */
	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	/**
	 * Gets the pre blk size.
	 * 
	 * @return the pre blk size
	 */
	public int getPreBlkSize() {
		return preBlkSize;
	}

	/**
	 * Sets the pre blk size.
	 * 
	 * @param preBlkSize the new pre blk size
	 */
	public void setPreBlkSize(int preBlkSize) {
		// An int, while the sizes and startPoint are longs.
		this.preBlkSize = preBlkSize;
	}

	/**
	 * Gets the start point.
	 * 
	 * @return the start point
	 */
	public long getStartPoint() {
		return startPoint;
	}

	/**
	 * Sets the start point.
	 * 
	 * @param startPoint the new start point
	 */
	public void setStartPoint(long startPoint) {
		this.startPoint = startPoint;
	}
	
	/**
	 * Gets the result.
	 * 
	 * @return the result
	 */
	public int getResult() {
		return result;
	}

	/**
	 * Sets the result.
	 * 
	 * @param result the new result
	 */
	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * Gets the d j sec.
	 * 
	 * @return the d j sec
	 */
	public String getdJSec() {
		return dJSec;
	}

	/**
	 * Sets the d j sec.
	 * 
	 * @param dJSec the new d j sec
	 */
	public void setdJSec(String dJSec) {
		this.dJSec = dJSec;
	}

	/**
	 * Gets the rights type.
	 * 
	 * @return the rights type
	 */
	public int getRightsType() {
		return rightsType;
	}

	/**
	 * Sets the rights type.
	 * 
	 * @param rightsType the new rights type
	 */
	public void setRightsType(int rightsType) {
		this.rightsType = rightsType;
	}

	public String getFilePostfix() {
		return filePostfix;
	}

	public void setFilePostfix(String filePostfix) {
		this.filePostfix = filePostfix;
	}

	/**
	 * The lower-case letter after get and set matches the field name uId, and a bean-style lookup
	 * derives its property name from that spelling.
	 */
	public int getuId() {
		return uId;
	}

	public void setuId(int uId) {
		this.uId = uId;
	}
	
	
}

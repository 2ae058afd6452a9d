/*
 * Checked exception carrying a numeric code and a description; the description is held only in
 * desc, so getMessage returns null.
 */
package com.fenberen;

public class iMusicException extends Exception{

	private int exceptionId; //该异常的异常代码

	private String desc; //该异常的描述性说明


	public int getExceptionId() {
		return exceptionId;
	}


	public void setExceptionId(int exceptionId) {
		this.exceptionId = exceptionId;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * 构造函数
	 */
	public iMusicException(int exceptionId , String desc){
		this.exceptionId = exceptionId;
		this.desc = desc;
	}
}

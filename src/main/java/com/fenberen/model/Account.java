package com.fenberen.model;

/**
 * A third-party account bound to the user (sina weibo, tencent, douban ...).
 */
public class Account {

	private String aToken;//access token
	private int bType;//绑定类型
	private String eTime;//过期时间
	private String oId;//open id
	private int tpType;//第三方类型

	public String getaToken() {
		return aToken;
	}

	public void setaToken(String aToken) {
		this.aToken = aToken;
	}

	public int getbType() {
		return bType;
	}

	public void setbType(int bType) {
		this.bType = bType;
	}

	public String geteTime() {
		return eTime;
	}

	public void seteTime(String eTime) {
		this.eTime = eTime;
	}

	public String getoId() {
		return oId;
	}

	public void setoId(String oId) {
		this.oId = oId;
	}

	public int getTpType() {
		return tpType;
	}

	public void setTpType(int tpType) {
		this.tpType = tpType;
	}
}

/*
 * Groups configuration values in one mutable holder: service URLs, the IM server, extra radio
 * entries, two welcome images, the current client version, a map of new flags, upload URLs and two
 * refresh times. It has no logic. Objects and collections are stored and returned as given, so a
 * caller holding a returned list or map shares it with this object. Several accessors drop the m
 * prefix of their field, such as getReportUrl reading mReportUrl.
 */
package com.fenberen.model;

import java.util.ArrayList;
import java.util.HashMap;

public class SystemProperties {

	/**
	 * The only field with a non-null default, so getDomobId returns a String even when setDomobId
	 * was never called.
	 */
	private String domobId="";		//domob ad id

	private String strRadios;
	private String mImServer;
	private ArrayList<ExtRadios> extRadios;

	private String upAudioUrl;
	private String mReportUrl;   //举报URL地址
	/**
	 * Two separate WelcomeImage slots, A and B, each with its own getter and setter; either may be
	 * null.
	 */
	private WelcomeImage welcomeImageA;
	private WelcomeImage welcomeImageB;

	private String mPortaitUpUrl;

	private String mApiUrl;

	private ClientVersion mCurrentVersion;
	
	/**
	 * Maps a String key to an Integer. getNewFlag returns this same map, or null if setNewFlag has
	 * not been called, so callers need a null check before lookups.
	 */
	private HashMap<String,Integer> mNewFlag;
	private ArrayList<String> uploadUrls;
	
	/**
	 * Both fields are capitalized, so their setters assign them without this.
	 */
	private String RechargeScoreUrl;
	private String Signature;


	public String getRechargeScoreUrl() {
		return RechargeScoreUrl;
	}

	public void setRechargeScoreUrl(String rechargeScoreUrl) {
		RechargeScoreUrl = rechargeScoreUrl;
	}

	public String getSignature() {
		return Signature;
	}

	public void setSignature(String signature) {
		Signature = signature;
	}

	/**
	 * Plain ints that stay 0 until set; nothing here records a unit for them.
	 */
	private int youlinadvRefreshtime;
	private int firstpageRegreshtime ;

	public int getYoulinadvRefreshtime() {
		return youlinadvRefreshtime;
	}

	public void setYoulinadvRefreshtime(int youlinadvRefreshtime) {
		this.youlinadvRefreshtime = youlinadvRefreshtime;
	}

	public int getFirstpageRegreshtime() {
		return firstpageRegreshtime;
	}

	public void setFirstpageRegreshtime(int firstpageRegreshtime) {
		this.firstpageRegreshtime = firstpageRegreshtime;
	}

	public String getUpAudioUrl() {
		return upAudioUrl;
	}

	public void setUpAudioUrl(String upAudioUrl) {
		this.upAudioUrl = upAudioUrl;
	}

	public String getReportUrl() {
		return mReportUrl;
	}

	public void setReportUrl(String mReportUrl) {
		this.mReportUrl = mReportUrl;
	}


	public String getDomobId() {
		return domobId;
	}

	public void setDomobId(String domobId) {
		this.domobId = domobId;
	}




	public String getStrRadios() {
		return strRadios;
	}

	public void setStrRadios(String strRadios) {
		this.strRadios = strRadios;
	}


	public String getImServer() {
		return mImServer;
	}

	public void setImServer(String imServer) {
		mImServer = imServer;
	}

	public ArrayList<ExtRadios> getExtRadios() {
		return extRadios;
	}

	public void setExtRadios(ArrayList<ExtRadios> extRadios) {
		this.extRadios = extRadios;
	}

	public HashMap<String, Integer> getNewFlag() {
		return mNewFlag;
	}

	public void setNewFlag(HashMap<String, Integer> newFlag) {
		mNewFlag = newFlag;
	}

	public ClientVersion getCurrentVersion() {
		return mCurrentVersion;
	}

	public void setCurrentVersion(ClientVersion currentVersion) {
		mCurrentVersion = currentVersion;
	}

	public String getApiUrl() {
		return mApiUrl;
	}

	public void setApiUrl(String apiUrl) {
		mApiUrl = apiUrl;
	}

	public String getPortaitUpUrl() {
		return mPortaitUpUrl;
	}

	public void setPortaitUpUrl(String portaitUpUrl) {
		mPortaitUpUrl= portaitUpUrl;
	}

	public WelcomeImage getWelcomeImageA() {
		return welcomeImageA;
	}

	public void setWelcomeImageA(WelcomeImage welcomeImageA) {
		this.welcomeImageA = welcomeImageA;
	}

	public WelcomeImage getWelcomeImageB() {
		return welcomeImageB;
	}

	public void setWelcomeImageB(WelcomeImage welcomeImageB) {
		this.welcomeImageB = welcomeImageB;
	}

	public ArrayList<String> getUploadUrls() {
		return uploadUrls;
	}

	public void setUploadUrls(ArrayList<String> uploadUrls) {
		this.uploadUrls = uploadUrls;
	}

	
	
}

// Stand-in for the Douban client's AccessToken, written for this project: the Douban service
// can't be reached, so OAuthDoubanProvider hands out this token for a local account.
package com.fenberen.douban;

public class AccessToken {

	private final String accessToken;
	private final long expiresIn;

	public AccessToken(String accessToken, long expiresIn) {
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** Seconds the token stays valid. */
	public long getExpiresIn() {
		return expiresIn;
	}
}

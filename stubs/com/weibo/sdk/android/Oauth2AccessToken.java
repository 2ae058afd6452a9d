// Stand-in for the Sina Weibo SDK's Oauth2AccessToken (com.weibo.sdk.android), written for the
// com.fenberen project because no registry serves that SDK: a token and the time it expires.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private String token;
	/** Absolute expiry time in milliseconds. */
	private long expiresTime;

	/**
	 * @param expiresIn the token's lifetime in seconds from now, as a string
	 */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		this.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public String getToken() {
		return token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	/** A session is valid while it has a token and its expiry time is still ahead. */
	public boolean isSessionValid() {
		return token != null && token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}
}

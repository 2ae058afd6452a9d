// Stand-in for the Douban client's OAuthDoubanProvider, written for this project: the Douban
// sign-in service can't be reached, so the sign-in page is the redirect page itself carrying a
// local code, and that code is traded for a token of a local account.
package com.fenberen.douban;

import java.util.LinkedHashSet;
import java.util.Set;

public class OAuthDoubanProvider {

	/** The code the stand-in sign-in hands back. */
	public static final String LOCAL_CODE = "local";

	private String apiKey;
	private String secretKey;
	private String redirectUrl;
	private final Set<String> scopes = new LinkedHashSet<String>();

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public OAuthDoubanProvider addScope(String scope) {
		scopes.add(scope);
		return this;
	}

	/**
	 * The page that signs in: here the redirect URL with the local code already granted.
	 */
	public String getGetCodeRedirectUrl() {
		return redirectUrl + "?code=" + LOCAL_CODE;
	}

	/**
	 * @throws DoubanException code 100 for a missing code or api key
	 */
	public AccessToken tradeAccessTokenWithCode(String code) throws DoubanException {
		if (code == null || code.length() == 0 || apiKey == null)
			throw new DoubanException(100, "invalid_request");
		return new AccessToken("douban-" + code + "-" + Math.abs((apiKey + secretKey).hashCode()), 604800L);
	}
}

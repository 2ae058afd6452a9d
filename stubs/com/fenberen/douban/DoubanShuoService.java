// Stand-in for the Douban client's DoubanShuoService, written for this project: the Douban
// service can't be reached, so a post is not sent anywhere; it is reported as sent when it has
// text and a token.
package com.fenberen.douban;

import java.io.IOException;

public class DoubanShuoService {

	/**
	 * @return true when the status counts as posted
	 * @throws DoubanException code 106 when no token is given (the caller then asks to sign in)
	 */
	public boolean postNewStatus(String text, DoubanShuoAttachementObj attachement, String apiKey,
			String accessToken) throws IOException, DoubanException {
		if (accessToken == null || accessToken.length() == 0)
			throw new DoubanException(106, "access_token_has_expired");
		return text != null && text.length() > 0;
	}
}

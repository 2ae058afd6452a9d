// Stand-in for the Sina Weibo SDK's AccessTokenKeeper (com.weibo.sdk.android.util), written for
// the com.fenberen project because no registry serves that SDK: keeps a signed-in token in the
// app's shared preferences.
package com.weibo.sdk.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "weibo_access_token";

	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		pref.edit()
			.putString("token", token.getToken())
			.putLong("expiresTime", token.getExpiresTime())
			.commit();
	}
}

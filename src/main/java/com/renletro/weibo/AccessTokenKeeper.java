package com.renletro.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/** Keeps the Weibo token in SharedPreferences ("weibo_token": uid, access_token, expires_time). */
public final class AccessTokenKeeper {

	private static final String PREFS_NAME = "weibo_token";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		// All three values go in one commit. The keys must match those read in readAccessToken.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("uid", token.getUid())
				.putString("access_token", token.getToken())
				.putLong("expires_time", token.getExpiresTime())
				.commit();
	}

	/** The saved token; an empty, invalid one when none is saved. */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setUid(pref.getString("uid", ""));
		token.setToken(pref.getString("access_token", ""));
		// An expiry of 0 together with the empty token marks the token as not saved.
		token.setExpiresTime(pref.getLong("expires_time", 0));
		return token;
	}

	private AccessTokenKeeper() {
	}
}

package com.sina.weibo.lib.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/** Weibo user calls. */
public class UsersAPI extends AbsOpenAPI {

	private static final String SHOW_URL = "https://api.weibo.com/2/users/show.json";

	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		super(context, appKey, accessToken);
	}

	/** Asks for the profile of user uid (a User as JSON). */
	public void show(long uid, RequestListener listener) {
		// The parameters start with the app key; requestAsync then adds the token.
		WeiboParameters params = new WeiboParameters(mAppKey);
		params.put("uid", uid);
		// The uid goes as a long; the profile arrives as JSON through the listener.
		requestAsync(SHOW_URL, params, "GET", listener);
	}
}

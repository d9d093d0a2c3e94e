package com.sina.weibo.lib.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/** Base of the Weibo API calls: hands each request to the Weibo SDK's runner. */
public abstract class AbsOpenAPI {

	protected Context mContext;
	protected String mAppKey;
	protected Oauth2AccessToken mAccessToken;

	public AbsOpenAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		mContext = context;
		mAppKey = appKey;
		mAccessToken = accessToken;
	}

	/** Sends params and the access token to url with httpMethod ("GET" or "POST"); listener hears the reply. */
	protected void requestAsync(String url, WeiboParameters params, String httpMethod, RequestListener listener) {
		// The token is added to the caller's params object. mAccessToken must be non-null.
		params.put("access_token", mAccessToken.getToken());
		// A new runner is created for each request; the listener hears the SDK's reply.
		new AsyncWeiboRunner(mContext).requestAsync(url, params, httpMethod, listener);
	}
}

/*
 * Revokes a Weibo OAuth2 authorization by posting the app key to the revoke endpoint; the request
 * runs asynchronously and its outcome reaches the listener.
 */
package com.sina.weibo.lib.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * 类名：LogoutAPI<br>
 * 功能：注销授权<br>
 */
public class LogoutAPI extends AbsOpenAPI {

    private static final String REVOKE_OAUTH_URL = "https://api.weibo.com/oauth2/revokeoauth2";

    public LogoutAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    /**
     * Returns at once; the result arrives later on the listener.
     */
    public void logout(RequestListener listener) {
        WeiboParameters params = new WeiboParameters(mAppKey);
        requestAsync(REVOKE_OAUTH_URL, params, "POST", listener);
    }
}

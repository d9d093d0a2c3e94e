/* Stand-in for the Weibo SDK's WeiboAuthListener: what a Weibo sign-in ends with. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

	/** The sign-in succeeded; values hold the token (see Oauth2AccessToken.parseAccessToken). */
	void onComplete(Bundle values);

	void onCancel();

	void onWeiboException(WeiboException e);
}

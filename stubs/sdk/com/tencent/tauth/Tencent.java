/*
 * Stand-in for the QQ SDK's Tencent class, as on a phone without QQ: login reports
 * onError(UiError) to its listener and no session is ever made.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

public class Tencent {

	private final QQToken mToken = new QQToken();

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** True once a token and an openid are set. */
	public boolean isSessionValid() {
		return mToken.getAccessToken() != null && mToken.getOpenId() != null;
	}

	/** Reports onError: QQ is not installed. */
	public int login(Activity activity, String scope, IUiListener listener) {
		listener.onError(new UiError(-1, "QQ is not installed", null));
		return -1;
	}

	/** No QQ screen was started, so there is no result to take. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void setAccessToken(String token, String expires) {
		mToken.setAccessToken(token, expires);
	}

	public void setOpenId(String openId) {
		mToken.setOpenId(openId);
	}

	public String getOpenId() {
		return mToken.getOpenId();
	}

	public QQToken getQQToken() {
		return mToken;
	}
}

/* Stand-in for the QQ SDK's QQToken: the access token and openid of a QQ session. */
package com.tencent.connect.auth;

public class QQToken {

	private String mAccessToken;
	private String mOpenId;

	public void setAccessToken(String accessToken, String expiresIn) {
		mAccessToken = accessToken;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public String getOpenId() {
		return mOpenId;
	}
}

/* Stand-in for the WeChat SDK's IWXAPI: the app's handle on WeChat. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	/** Reads WeChat's answer from an intent and passes it to handler. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}

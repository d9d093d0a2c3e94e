/*
 * Stand-in for the WeChat SDK's WXAPIFactory, as on a phone without WeChat: isWXAppInstalled() is
 * false and nothing is sent. handleIntent builds the SendAuth.Resp that WeChat would deliver from
 * the intent's extras and passes it to onResp:
 *   "errCode" (int, BaseResp.ErrCode.ERR_OK = 0 on success; missing: ERR_COMM = -1),
 *   "code" (the auth code), "state" (strings).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public final class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean isWXAppInstalled() {
				return false;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return false;
			}

			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_COMM);
				resp.code = intent.getStringExtra("code");
				resp.state = intent.getStringExtra("state");
				handler.onResp(resp);
				return true;
			}
		};
	}
}

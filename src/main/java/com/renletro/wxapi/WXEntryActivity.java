/*
 * Completes a WeChat sign-in after the WeChat SDK hands a response to this activity. The
 * authorization code is exchanged for an openid and access token, which then fetch the user's
 * unionid, nickname and avatar, and that profile is posted to the app's own user.php login. Each
 * step starts from the previous one's success callback, so the three network calls run strictly in
 * sequence. An HTTP error, unparseable JSON or a missing required field at any step ends in
 * showError, which toasts a failure and closes the activity. Success stores the user and opens
 * CtrlActivity.
 */
package com.renletro.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.lib.json.JSONUtils;
import com.lib.uil.ToastUtils;
import com.lib.volley.HTTPUtils;
import com.lib.volley.VolleyListener;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.activity.BaseLoginActivity;
import com.renletro.activity.CtrlActivity;
import com.renletro.bean.ShushibaoUser;
import com.renletro.utils.PostUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseLoginActivity implements IWXAPIEventHandler {
    /**
     * Created in onCreate; onNewIntent uses it, so it must be set before any redelivered intent
     * arrives.
     */
    private IWXAPI api;
    private static final String TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token";
    private static final String AUTH_URL = "https://api.weixin.qq.com/sns/userinfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handle must exist before handleIntent, which reads the incoming intent and calls
        // back onReq or onResp on this activity.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent that first started the
        // activity.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    /**
     * Requests initiated by WeChat are ignored; only responses to the app's own auth request are
     * handled.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any code other than ERR_OK closes the activity quietly, with no error toast.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // The cast assumes every response arriving here answers a SendAuth request.
            String code = ((SendAuth.Resp) resp).code;
            getToken(code);
        } else {
            finish();
        }
    }

    /**
     * Step one trades the one-time code for an openid and access_token; both must be non-empty to
     * continue.
     */
    private void getToken(String code) {
        Map<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("appid", "YOUR_WECHAT_APP_ID");
        map.put("secret", "YOUR_WECHAT_APP_SECRET");
        map.put("grant_type", "authorization_code");
        HTTPUtils.postVolley(this, TOKEN_URL, map, new VolleyListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("WXEntryActivity:getToken():onErrorResponse", String.valueOf(error.getMessage()));
                showError();
            }

            @Override
            public void onResponse(String response) {
                JSONObject js;
                try {
                    js = new JSONObject(response);
                    String openid = js.optString("openid");
                    String access_token = js.optString("access_token");
                    // optString returns an empty string for absent keys, so isEmpty catches both
                    // missing and blank values.
                    if (TextUtils.isEmpty(openid) || TextUtils.isEmpty(access_token)) {
                        showError();
                    } else {
                        getUserInfo(openid, access_token);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                }
            }
        });
    }

    /**
     * Step two needs the openid and token produced by step one.
     */
    private void getUserInfo(String openid, String access_token) {
        Map<String, String> map = new HashMap<>();
        map.put("openid", openid);
        map.put("access_token", access_token);
        HTTPUtils.postVolley(this, AUTH_URL, map, new VolleyListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("WXEntryActivity:getUserInfo():onErrorResponse", String.valueOf(error.getMessage()));
                showError();
            }

            @Override
            public void onResponse(String response) {
                JSONObject js;
                try {
                    js = new JSONObject(response);
                    String unionid = js.optString("unionid");
                    String nickname = js.optString("nickname");
                    String headimgurl = js.optString("headimgurl");
                    // unionid and nickname are required; headimgurl may be empty and is passed on
                    // unchanged.
                    if (TextUtils.isEmpty(unionid) || TextUtils.isEmpty(nickname)) {
                        showError();
                    } else {
                        loginByUid(unionid, nickname, headimgurl);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                }
            }
        });
    }

    /**
     * Step three logs into the app's backend, sending the unionid as uid together with the
     * nickname and avatar URL.
     */
    private void loginByUid(String unionid, String nickname, String headimgurl) {
        RequestParams params = new RequestParams();
        params.put("action", "loginbyuid");
        params.put("uid", unionid);
        params.put("platform", "weichat");
        params.put("nickname", nickname);
        params.put("header", headimgurl);
        PostUtils.post(this, "user.php", params, new PostUtils.OnReceiceListener() {
            private String logTag = "WXEntryActivity:loginByUid():";


            @Override
            public void onSuccess(String msg) {
                try {
                    JSONObject js = new JSONObject(msg);
                    // optString yields the "message" field as text, which is checked and then
                    // parsed into the user.
                    String message = js.optString("message");
                    // throws if message is not a JSON object
                    new JSONObject(message);
                    ShushibaoUser user = JSONUtils.parseJSON(message, ShushibaoUser.class);
                    // The user is stored on the application and through saveUser before
                    // CtrlActivity is launched.
                    application.setUser(user, true);
                    saveUser(user);
                    startActivity(new Intent(WXEntryActivity.this, CtrlActivity.class));
                    application.clearLogin();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                }
            }

            @Override
            public void onError(String msg) {
                showError();
                Log.e(logTag + "onError()", msg);
            }

            @Override
            public void onFailure(String msg) {
                showError();
                Log.e(logTag + "onFailure()", msg);
            }
        });
    }

    /**
     * Shared exit for every failed network step: shows the login_failed text and finishes the
     * activity.
     */
    private void showError() {
        ToastUtils.showToast(this, purseString(R.string.login_failed));
        finish();
    }

    @Override
    protected String getTopBarTitle() {
        return null;
    }
}

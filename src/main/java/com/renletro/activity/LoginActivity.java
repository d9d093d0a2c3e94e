/*
 * Signs the user in, either with a typed login id and password or through QQ, WeChat or Weibo
 * authorization. The password path runs login, then checkInput to pick a regtype, then
 * setLoginData, which posts to user.php. The QQ and Weibo paths fetch the profile after
 * authorizing and end in loginByUid, which posts uid, platform, nickname and avatar through the
 * same setLoginData. loginType records which SDK was launched so that onActivityResult can forward
 * the result to it, and it is kept in the saved instance state. The WeChat path only checks the
 * app and sends an authorization request.
 */
package com.renletro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lib.json.JSONUtils;
import com.lib.uil.ToastUtils;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.bean.ShushibaoUser;
import com.renletro.utils.PatternUtils;
import com.renletro.utils.PostUtils;
import com.renletro.weibo.AccessTokenKeeper;
import com.sina.weibo.lib.openapi.UsersAPI;
import com.sina.weibo.lib.openapi.models.ErrorInfo;
import com.sina.weibo.lib.openapi.models.User;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseLoginActivity {

	/**
	 * Markers stored in loginType. Neither is 0, so an unset or restored-empty loginType falls
	 * into the default branch of onActivityResult.
	 */
	private final int LOGIN_BY_WB = 0x00ffff01;
	private final int LOGIN_BY_QQ = 0x00ffff02;

	private Tencent mTencent;
	private IWXAPI api;
	/**
	 * Set by loginQQ and loginWB before an SDK screen opens, and read by onActivityResult to
	 * choose which SDK receives the result.
	 */
	private int loginType;
	private EditText mEditPsw;
	private EditText mEditUid;
	private Button mBtnLogin;

	protected void onCreate(android.os.Bundle savedInstanceState) {
		setContentView(R.layout.activity_login);
		super.onCreate(savedInstanceState);
		// initView must run before initLoginId and setOnListener, because both use the views it
		// looks up.
		initView();
		initLoginId();
		setOnListener();
	};

	protected void onSaveInstanceState(Bundle outState) {
		// Kept so that onActivityResult can still route the SDK result if the activity is
		// recreated while the SDK screen is in front.
		outState.putInt("loginType", loginType);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void restoreData(Bundle savedInstanceState) {
		// getInt returns 0 when the key is missing, which routes onActivityResult to its default
		// branch.
		loginType = savedInstanceState.getInt("loginType");
		super.restoreData(savedInstanceState);
	}

	private void initLoginId() {
		// Prefills the id saved by saveLoginId after the last successful login, or an empty field
		// on first use.
		String loginid = getSharedPreferences("loginid", MODE_PRIVATE).getString("loginid", "");
		mEditUid.setText(loginid);
	}

	private void initView() {
		mBtnLogin = (Button) findViewById(R.id.btn_login);
		mEditUid = (EditText) findViewById(R.id.edit_uid);
		mEditPsw = (EditText) findViewById(R.id.edit_psw);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Routing is by loginType rather than requestCode, so only the SDK this activity last
		// launched receives the result.
		switch (loginType) {
		case LOGIN_BY_QQ:
			// After recreation the SDK objects are not restored, so an instance is rebuilt with
			// the same app id before the result is passed on.
			if (mTencent == null) {
				mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
			}
			mTencent.onActivityResult(requestCode, resultCode, data);
			break;

		case LOGIN_BY_WB:
			// Same as the QQ case: a recreated activity has no SsoHandler, so the auth info and
			// handler are rebuilt before authorizeCallBack.
			if (mSsoHandler == null) {
				mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.vendor.example",
						"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
				mSsoHandler = new SsoHandler(this, mAuthInfo);
			}
			/**
			 * 使用SSO登录时，则必须在对应的Activity中调用该方法。此方法回到调用该
			 * Activity的Activity中获取授权结果，否则无法响应授权结果。
			 */
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			break;

		default:
			break;
		}
	}

	private void setOnListener() {
		mBtnLogin.setOnClickListener(this);
		findViewById(R.id.img_login_qq).setOnClickListener(this);
		findViewById(R.id.img_login_weixin).setOnClickListener(this);
		findViewById(R.id.img_login_weibo).setOnClickListener(this);
		findViewById(R.id.tv_forget_psw).setOnClickListener(this);
		findViewById(R.id.tv_regist).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			login();
			break;

		case R.id.img_login_qq:
			loginQQ();
			break;

		case R.id.img_login_weixin:
			loginWX();
			break;
			
		case R.id.img_login_weibo:
			loginWB();
			break;
			
		case R.id.tv_regist:
			Intent intent = new Intent(this, PhoneActivity.class);
			intent.putExtra("tag", 16776961);
			startActivity(intent);
			break;
			
		case R.id.tv_forget_psw:
			forgetPsw();
			break;
			
		default:
			break;
		}
	}

	/**
	 * Shared endpoint for third-party logins. platform is "qq" or "sinaweibo", and uid is that
	 * platform's user id.
	 */
	private void loginByUid(String uid, String platform, String nickname, String headerUrl) {

		// The waiting indicator is hidden by setLoginData's success, error and failure callbacks.
		showWaiting();

		RequestParams params = new RequestParams();
		params.put("action", "loginbyuid");
		params.put("uid", uid);
		params.put("platform", platform);
		params.put("nickname", nickname);
		params.put("header", headerUrl);
		setLoginData(params);
	}

	private void loginWX() {

		// Checks run in order: is the app installed, then does it support the API. Only then is
		// the app registered and the request sent. The state string is carried in the request to
		// WeChat.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		if (!api.isWXAppInstalled()) {
			ToastUtils.showToast(this, purseString(R.string.no_wechat));
		} else if (!api.isWXAppSupportAPI()) {
			ToastUtils.showToast(this, purseString(R.string.update_wechat));
		} else {
			api.registerApp("YOUR_WECHAT_APP_ID");
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "shushibao_wx_login";
			api.sendReq(req);
		}
	}

	private void forgetPsw() {
		Intent intent = new Intent(this, RetrieveActivity.class);
		startActivity(intent);
	}

	private void loginQQ() {

		loginType = LOGIN_BY_QQ;
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		// A still-valid QQ session skips the login screen and goes straight to fetching the
		// profile.
		if (!mTencent.isSessionValid()) {
			mTencent.login(this, "get_simple_userinfo", new QQListener());
		} else {
			getQQInfo();
		}
	}

	private class QQListener implements com.tencent.tauth.IUiListener {

		@Override
		public void onComplete(Object response) {

			// A null or empty response ends the flow silently, with no waiting indicator and no
			// message.
			if (null == response) {
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				return;
			}
			String openId = jsonResponse.optString("openid");
			String token = jsonResponse.optString("access_token");
			String expires = jsonResponse.optString("expires_in");
			// All three values must be present. The token and openId are set on mTencent before
			// getQQInfo, because getQQInfo reads them back from it.
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
				getQQInfo();
			}
		}

		@Override
		public void onError(UiError e) {
		}

		@Override
		public void onCancel() {
		}
	};

	private void getQQInfo() {
		QQToken qqToken = mTencent.getQQToken();
		UserInfo info = new UserInfo(getApplicationContext(), qqToken);
		info.getUserInfo(new com.tencent.tauth.IUiListener() {
			@Override
			public void onError(UiError error) {
			}

			@Override
			public void onComplete(Object response) {

				// optString yields an empty string for a missing nickname or avatar, so loginByUid
				// still runs with blank values.
				JSONObject jsonObject = (JSONObject) response;
				String nickname = jsonObject.optString("nickname");
				String imgUrl = jsonObject.optString("figureurl_qq_2");
				String openId = mTencent.getOpenId();
				loginByUid(openId, "qq", nickname, imgUrl);
			}

			@Override
			public void onCancel() {
			}
		});
	}

	private void loginWB() {

		// Set before authorize so that onActivityResult forwards the SSO result to mSsoHandler.
		loginType = LOGIN_BY_WB;
		mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.vendor.example",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		mSsoHandler = new SsoHandler(this, mAuthInfo);
		// A stored, still-valid token skips authorization. Otherwise SSO runs and WeiboListener
		// takes over.
		mAccessToken = AccessTokenKeeper.readAccessToken(this);
		if (mAccessToken.isSessionValid()) {
			getWeiboData();
		} else {
			mSsoHandler.authorize(new WeiboListener());
		}
	}

	class WeiboListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// After a valid token is saved, loginWB is called again. It reads the same token back,
			// finds it valid and proceeds to getWeiboData.
			if (mAccessToken.isSessionValid()) {
				// 保存 Token 到 SharedPreferences
				AccessTokenKeeper.writeAccessToken(LoginActivity.this, mAccessToken);
				loginWB();
			}
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(LoginActivity.this, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private Oauth2AccessToken mAccessToken;
	private UsersAPI mUsersAPI;
	private SsoHandler mSsoHandler;
	private AuthInfo mAuthInfo;

	protected void getWeiboData() {

		if (mAccessToken != null) {

			mUsersAPI = new UsersAPI(LoginActivity.this, "YOUR_WEIBO_APP_KEY", mAccessToken);
			// The token's uid string is parsed to a long for UsersAPI.show, whose reply arrives in
			// mListener.
			long uid = Long.parseLong(mAccessToken.getUid());
			mUsersAPI.show(uid, mListener);
		}
	}

	private RequestListener mListener = new RequestListener() {

		@Override
		public void onComplete(String response) {

			if (!TextUtils.isEmpty(response)) {

				// Login proceeds only when the body parses into a User. The numeric id is turned
				// into a string for loginByUid.
				User user = User.parse(response);
				if (user != null) {

					String id = user.id;
					String screenName = user.screen_name;
					String imgUrl = user.profile_image_url;
					loginByUid("" + id, "sinaweibo", screenName, imgUrl);
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {

			// The parsed error goes only to the log. The user sees a generic toast.
			ErrorInfo info = ErrorInfo.parse(e.getMessage());
			ToastUtils.showToast(LoginActivity.this, purseString(R.string.update_error));
			Log.e("LoginActivity:RequestListener:onWeiboException", info.toString());
		}
	};

	private void login() {
		String loginid = mEditUid.getText().toString().trim();
		String psw = mEditPsw.getText().toString();
		// -1 means the input was rejected, and checkInput has already shown the reason.
		int regtype = checkInput(loginid, psw);

		// Because of short-circuit evaluation, checkNetWork is consulted only for accepted input.
		if (regtype != -1 && checkNetWork()) {

			showWaiting();
			RequestParams params = new RequestParams();
			params.put("action", "login");
			params.put("loginid", loginid);
			params.put("password", psw);
			params.put("regtype", regtype);
			setLoginData(params);
		}
	}

	private int checkInput(String loginid, String psw) {
		int regtype = -1;

		if (loginid.equals("")) {
			ToastUtils.showToast(this, purseString(R.string.no_loginid));
		} else if (psw.equals("")) {
			ToastUtils.showToast(this, purseString(R.string.no_psw));
		} else {
			if (PatternUtils.isEmail(loginid)) {
				regtype = 1;
			} else if (PatternUtils.isMobileNO(loginid)) {
				regtype = 2;
			} else {
				regtype = 0;
			}
		}
		return regtype;
	}

	/**
	 * Used by both the password and third-party paths. On success, the "message" field is parsed
	 * as the user, who is made current and persisted, and then CtrlActivity is opened.
	 */
	private void setLoginData(RequestParams params) {

		PostUtils.post(this, "user.php", params, new PostUtils.OnReceiceListener() {

			private String logTag = "LoginActivity:setLoginData():";

			@Override
			public void onSuccess(String msg) {
				try {
					JSONObject js = new JSONObject(msg);
					String message = js.optString("message");
					ShushibaoUser user = JSONUtils.parseJSON(message, ShushibaoUser.class);

					application.setUser(user, true);
					saveUser(user);
					// Saves the id field's text, so third-party logins store whatever the field
					// held rather than the platform uid.
					saveLoginId(mEditUid.getText().toString());

					Intent intent = new Intent(LoginActivity.this, CtrlActivity.class);
					startActivity(intent);
					hideWaiting();
					application.clearLogin();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String msg) {

				// Only onError shows the wrong-login toast. onFailure just hides the indicator and
				// logs.
				ToastUtils.showToast(LoginActivity.this, purseString(R.string.log_wrong));
				hideWaiting();
				Log.e(logTag + "onError()", msg);
			}

			@Override
			public void onFailure(String response) {
				hideWaiting();
				Log.e(logTag + "onFailure()", response);
			}
		});
	}

	@Override
	protected String getTopBarTitle() {
		return purseString(R.string.text_activity_login_title);
	}
}

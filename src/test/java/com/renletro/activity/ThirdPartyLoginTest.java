package com.renletro.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.renletro.AppTest;
import com.renletro.R;
import com.renletro.weibo.AccessTokenKeeper;
import com.renletro.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** J3 QQ, J4 WeChat and J5 Weibo sign-in through their stand-ins. */
public class ThirdPartyLoginTest extends AppTest {

	@Test
	public void qqWithoutQqEndsSilently() {
		LoginActivity login = loginScreen();
		ShadowToast.reset();
		click(login, R.id.img_login_qq);
		login.onActivityResult(1, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void weChatMissingToastsAndEntryAsksTokenServiceAndHandlesFailure() throws Exception {
		LoginActivity login = loginScreen();
		click(login, R.id.img_login_weixin);
		waitForToast(login.getString(R.string.no_wechat));

		// a failed answer closes the entry screen
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get().isFinishing());

		// an auth code: the token request (api.weixin.qq.com) goes to a closed local proxy, never out
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "1");
		try {
			Intent intent = new Intent().putExtra("errCode", 0).putExtra("code", "c0de").putExtra("state", "shushibao_wx_login");
			WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
			waitFor(() -> !ShadowLog.getLogsForTag("WXEntryActivity:getToken():onErrorResponse").isEmpty());
			assertFalse(entry.isFinishing());
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	@Test
	public void weiboAuthFailsThenSavedTokenAsksUserAndToastsItsFailure() {
		LoginActivity login = loginScreen();
		click(login, R.id.img_login_weibo);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Auth exception : "));
		login.onActivityResult(1, Activity.RESULT_CANCELED, null);

		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setUid("1234567");
		token.setToken("token");
		token.setExpiresTime(System.currentTimeMillis() + 3600000);
		AccessTokenKeeper.writeAccessToken(login, token);
		click(login, R.id.img_login_weibo);
		waitForToast(login.getString(R.string.update_error));
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}

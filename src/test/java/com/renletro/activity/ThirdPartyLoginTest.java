/*
 * Drives the QQ, WeChat and Weibo sign-in buttons of LoginActivity and the WeChat entry screen
 * under Robolectric. Each test checks what a screen shows or starts when the client app is
 * missing, the network fails or an answer lacks data. HTTP is steered either through JVM proxy
 * properties or by swapping the private static Volley queue in HTTPUtils for one that answers from
 * memory, and both are undone in finally blocks.
 */
package com.renletro.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.lib.volley.HTTPUtils;

import com.renletro.AppTest;
import com.renletro.R;
import com.renletro.weibo.AccessTokenKeeper;
import com.renletro.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** QQ, WeChat and Weibo sign-in through their stand-ins. */
public class ThirdPartyLoginTest extends AppTest {

	@Test
	public void qqWithoutQqEndsSilently() {
		LoginActivity login = loginScreen();
		ShadowToast.reset();
		click(login, R.id.img_login_qq);
		login.onActivityResult(1, Activity.RESULT_CANCELED, null);
		// Runs whatever the cancel posted to the main looper before checking that it raised no
		// toast and started nothing.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		// the login screen made anew while QQ had the front still takes QQ's result
		Bundle state = new Bundle();
		// Restoring through setup(state) builds a fresh LoginActivity; the test passes as long as
		// delivering the cancel to it does not throw.
		login.onSaveInstanceState(state);
		Robolectric.buildActivity(LoginActivity.class).setup(state).get().onActivityResult(1, Activity.RESULT_CANCELED, null);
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
			waitForToast(entry.getString(R.string.login_failed));
			// The log under this tag shows the failure came from the token request's error
			// callback, not from an earlier check.
			assertFalse(ShadowLog.getLogsForTag("WXEntryActivity:getToken():onErrorResponse").isEmpty());
			assertTrue(entry.isFinishing());
		} finally {
			// Cleared even when an assertion fails, since these properties are JVM-wide and would
			// send later HTTPS requests to the dead proxy.
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	@Test
	public void weChatProfileLogsInAndOneWithoutIdOrNameFails() throws Exception {
		// WeChat's token and user-info services: a token, then the profile set here
		final String[] profile = {"{\"unionid\":\"u" + newName() + "\",\"nickname\":\"Wei\",\"headimgurl\":\"\"}"};
		// With NoCache and this network, every request is answered in memory: URLs ending in
		// access_token get the token JSON, and any other URL gets the current profile.
		RequestQueue weChat = new RequestQueue(new NoCache(), request -> new NetworkResponse((request.getUrl()
				.endsWith("access_token") ? "{\"openid\":\"o1\",\"access_token\":\"t1\"}" : profile[0]).getBytes()));
		weChat.start();
		// Reflection replaces HTTPUtils' private static queue, so the app's requests go through
		// the in-memory network above.
		Field queue = HTTPUtils.class.getDeclaredField("sQueue");
		queue.setAccessible(true);
		queue.set(null, weChat);
		try {
			Intent intent = new Intent().putExtra("errCode", 0).putExtra("code", "c0de").putExtra("state", "shushibao_wx_login");
			next(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get(), CtrlActivity.class);
			// An empty unionid and nickname must end in login_failed with nothing started, even
			// though the token step still succeeds.
			profile[0] = "{\"unionid\":\"\",\"nickname\":\"\",\"headimgurl\":\"\"}";
			WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
			waitForToast(entry.getString(R.string.login_failed));
			assertTrue(entry.isFinishing());
			assertNull(shadowOf(entry).getNextStartedActivity());
		} finally {
			weChat.stop();
			// Clears the static field so later tests do not reach the stopped queue.
			queue.set(null, null);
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
		// A token valid for one more hour (3600000 ms) is saved, so the second tap skips auth and
		// asks for the profile, whose failure shows update_error.
		token.setExpiresTime(System.currentTimeMillis() + 3600000);
		AccessTokenKeeper.writeAccessToken(login, token);
		click(login, R.id.img_login_weibo);
		waitForToast(login.getString(R.string.update_error));
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}

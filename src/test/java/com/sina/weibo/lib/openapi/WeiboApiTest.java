/*
 * Checks that LogoutAPI and UsersAPI pass their requests to the SDK runner, which reports each as
 * an unreachable-service WeiboException naming its endpoint. Also checks that the data models
 * parse JSON text or objects, giving null for bad input.
 */
package com.sina.weibo.lib.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.renletro.AppTest;
import com.sina.weibo.lib.openapi.models.AbsDataObject;
import com.sina.weibo.lib.openapi.models.GroupTag;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The Weibo part of the public calls: the API calls reach the SDK's runner; the models parse. */
public class WeiboApiTest extends AppTest {

	@Test
	public void logoutAndShowGetTheRunnersAnswer() {
		// Each answer is appended here, so the final string records both answers and their order.
		final StringBuilder answers = new StringBuilder();
		RequestListener listener = new RequestListener() {
			public void onComplete(String response) {
				answers.append("complete;");
			}

			public void onWeiboException(WeiboException e) {
				answers.append(e.getMessage()).append(';');
			}
		};
		Oauth2AccessToken token = new Oauth2AccessToken();
		new LogoutAPI(RuntimeEnvironment.getApplication(), "key", token).logout(listener);
		new UsersAPI(RuntimeEnvironment.getApplication(), "key", token).show(42, listener);
		// Waits for the show answer; the full comparison then also requires the logout answer to
		// come first.
		waitFor(() -> answers.toString().endsWith("show.json;"));
		assertEquals("Weibo service is not reachable: https://api.weibo.com/oauth2/revokeoauth2;"
				+ "Weibo service is not reachable: https://api.weibo.com/2/users/show.json;", answers.toString());
	}

	@Test
	public void modelsParse() throws Exception {
		AbsDataObject reader = new AbsDataObject() {
			@Override
			public Object parse(JSONObject object) {
				return object.optString("name");
			}
		};
		assertEquals("tag", reader.parse("{\"name\":\"tag\"}"));
		// Text that is not JSON, or is empty, gives null rather than an exception.
		assertNull(reader.parse("not json"));
		assertNull(reader.parse(""));
		// The base class, with no parse of its own, gives null even for valid JSON.
		assertNull(new AbsDataObject().parse("{}"));
		assertNotNull(GroupTag.parse(new JSONObject("{\"tag\":\"x\"}")));
		assertNull(GroupTag.parse(null));
	}
}

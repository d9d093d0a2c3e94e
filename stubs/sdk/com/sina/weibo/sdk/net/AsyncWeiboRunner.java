/*
 * Stand-in for the Weibo SDK's AsyncWeiboRunner: the Weibo service is not reachable, so every
 * request reports onWeiboException, posted to the main looper as a real reply would arrive.
 */
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

public class AsyncWeiboRunner {

	public AsyncWeiboRunner(Context context) {
	}

	public void requestAsync(final String url, WeiboParameters params, String httpMethod, final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onWeiboException(new WeiboException("Weibo service is not reachable: " + url));
			}
		});
	}
}

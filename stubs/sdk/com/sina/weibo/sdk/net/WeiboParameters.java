/* Stand-in for the Weibo SDK's WeiboParameters: the app key and the fields of an API request. */
package com.sina.weibo.sdk.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {

	private final String mAppKey;
	private final Map<String, String> mParams = new LinkedHashMap<String, String>();

	public WeiboParameters(String appKey) {
		mAppKey = appKey;
	}

	public void put(String key, String value) {
		mParams.put(key, value);
	}

	public void put(String key, long value) {
		mParams.put(key, String.valueOf(value));
	}
}

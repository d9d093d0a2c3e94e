/* Stand-in for the Weibo SDK's RequestListener: what a Weibo API request ends with. */
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {

	/** The reply's body (JSON). */
	void onComplete(String response);

	void onWeiboException(WeiboException e);
}

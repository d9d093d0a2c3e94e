/*
 * Stand-in for JPush's JPushInterface: setting the alias and tags always succeeds (code 0). No
 * push service runs; a push message is the broadcast ACTION_MESSAGE_RECEIVED with the message in
 * EXTRA_MESSAGE, its title in EXTRA_TITLE and its JSON extras in EXTRA_EXTRA, sent by hand.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		// Answers at once with 0, while JPush answers asynchronously.
		callback.gotResult(0, alias, tags);
	}
}

package com.renletro.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.renletro.R;

import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/** Posts a request to a page of the server (the server_url setting) and reports its reply. */
public final class PostUtils {

	/**
	 * One client is shared by every request.
	 */
	private static final AsyncHttpClient CLIENT = new AsyncHttpClient();

	/** What a request ends with: the reply's body, or the failure's text. */
	public interface OnReceiceListener {
		/** The reply's code is 0. */
		void onSuccess(String msg);

		/** The reply has another code. */
		void onError(String msg);

		/** There is no usable reply. */
		void onFailure(String response);
	}

	public static void post(Context context, String page, RequestParams params, final OnReceiceListener listener) {
		String url = context.getString(R.string.server_url) + page;
		CLIENT.post(context, url, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String body) {
				int code;
				try {
					// A body that is not JSON or lacks an integer "code" counts as a failure; a
					// null body is passed as "null".
					code = new JSONObject(body).getInt("code");
				} catch (JSONException e) {
					// The listener is called without a null check, so it must be non-null.
					listener.onFailure(String.valueOf(body));
					return;
				}
				if (code == 0) {
					listener.onSuccess(body);
				} else {
					listener.onError(body);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
				// HTTP errors and dropped connections report the body if there is one, else the
				// error's text.
				listener.onFailure(body != null ? body : String.valueOf(error));
			}
		});
	}

	private PostUtils() {
	}
}

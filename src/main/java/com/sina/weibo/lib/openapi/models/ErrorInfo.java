package com.sina.weibo.lib.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

/** A Weibo error reply: error text, error code and the request it answers. */
public class ErrorInfo {

	public String error;
	public String error_code;
	public String request;

	/** Reads Weibo's error JSON; text that is not JSON becomes the error text. */
	public static ErrorInfo parse(String jsonString) {
		ErrorInfo info = new ErrorInfo();
		try {
			JSONObject object = new JSONObject(jsonString);
			// optString gives an empty string for a missing key, so after a successful parse no
			// field is null.
			info.error = object.optString("error");
			info.error_code = object.optString("error_code");
			info.request = object.optString("request");
		} catch (JSONException e) {
			// error_code and request stay null here, and toString prints them as "null".
			info.error = jsonString;
		}
		return info;
	}

	@Override
	public String toString() {
		return "error: " + error + ", error_code: " + error_code + ", request: " + request;
	}
}

package com.sina.weibo.lib.openapi.models;

import org.json.JSONObject;

/** Something that can be read from Weibo's JSON. */
public interface IParseable {

	/**
	 * Returns Object, so the caller casts to the type it expects.
	 */
	Object parse(String jsonString);

	Object parse(JSONObject jsonObject);
}

package com.sina.weibo.lib.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

/** A Weibo user: id, screen name and avatar URL. */
public class User {

	public String id;
	public String screen_name;
	public String profile_image_url;

	/** Reads a user from Weibo's JSON; null when the text is not a JSON object. */
	public static User parse(String jsonString) {
		try {
			JSONObject object = new JSONObject(jsonString);
			User user = new User();
			// optString turns a numeric id into its text and gives an empty string for a missing
			// key.
			user.id = object.optString("id");
			user.screen_name = object.optString("screen_name");
			user.profile_image_url = object.optString("profile_image_url");
			return user;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}

package com.lib.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/** Parses server JSON into beans with Gson; malformed JSON gives null. */
public final class JSONUtils {

	/**
	 * One shared Gson serves every parse; Gson instances are thread-safe, so concurrent callers
	 * may share it.
	 */
	private static final Gson GSON = new Gson();

	/**
	 * A JsonSyntaxException is a JsonParseException, so malformed text returns null. A null json
	 * also returns null.
	 */
	public static <T> T parseJSON(String json, Class<T> clazz) {
		try {
			return GSON.fromJson(json, clazz);
		} catch (JsonParseException e) {
			return null;
		}
	}

	/** Parses a JSON array into the collection type given, e.g. a TypeToken's type. */
	public static Object parseJSONArray(String json, Type type) {
		try {
			return GSON.fromJson(json, type);
		} catch (JsonParseException e) {
			return null;
		}
	}

	private JSONUtils() {
	}
}

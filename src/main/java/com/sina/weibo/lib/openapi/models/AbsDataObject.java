/*
 * Base for JSON models: parse(String) builds a JSONObject and hands it to parse(JSONObject), which
 * subclasses override; this default returns null.
 */
package com.sina.weibo.lib.openapi.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名：AbsDataObject<br>
 * 解析JSON数据的基类<br>
 */
public class AbsDataObject implements IParseable {

    public AbsDataObject() {

    }

    @Override
    public Object parse(String jsonString) {
        Object o = null;
        // Null, empty or malformed input all yield null rather than throwing.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject object = new JSONObject(jsonString);
                o = parse(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return o;
    }

    @Override
    public Object parse(JSONObject jsonObject) {
        return null;
    }

}

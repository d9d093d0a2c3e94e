/*
 * Group tag model whose parse returns null for null input, otherwise a new GroupTag.
 */
package com.sina.weibo.lib.openapi.models;

import org.json.JSONObject;

/**
 * 类名：GroupTag<br>
 * 功能：群组标签<br>
 */
public class GroupTag {

    public String tag;

    public static GroupTag parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        return new GroupTag();
    }
}

package com.ralrorio.baseproject.app;

import android.content.Context;

import com.ralrorio.baseproject.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of assets/pages.json: a title, a text, an "onLoad" and a list of "buttons", each with
 * a "text" and an "onClick". onLoad and onClick name an entry of functions.json.
 */
public class Page {
    public final String name;
    public final JSONObject json;

    Page(String name, JSONObject json) {
        this.name = name;
        this.json = json;
    }

    /** The page under that name in pages.json, or null when the file doesn't hold it. */
    public static Page getPage(String name, Context context) {
        try {
            JSONObject json = Util.openJSON(context, "pages.json").optJSONObject(name);
            return json == null ? null : new Page(name, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONArray buttons() {
        JSONArray buttons = json.optJSONArray("buttons");
        return buttons == null ? new JSONArray() : buttons;
    }
}

package com.peldenor.dongnaemon.android.model;

import org.json.JSONObject;

/**
 * Base of the models read from JSON.
 */
public class Model {

    public Model() {
    }

    /**
     * The string at key, or "" when the key is missing or null.
     */
    public static String optString(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key);
    }
}

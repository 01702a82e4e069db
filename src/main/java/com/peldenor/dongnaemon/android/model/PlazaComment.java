/*
 * Read-only model of one comment built from a JSON object. The constructor copies each value once,
 * and the getters return it unchanged.
 */
package com.peldenor.dongnaemon.android.model;

import org.json.JSONObject;

/**
 * A comment on a plaza item.
 */
public class PlazaComment extends Model {
    private int id;
    private int userId;
    private String body;
    private String userIcon;
    private String userName;
    private String createdAt;

    public PlazaComment(JSONObject json) {
        // optInt gives 0 when a key is missing or is not a number, so a missing id or user_id
        // reads as 0.
        id = json.optInt("id");
        userId = json.optInt("user_id");
        body = optString(json, "body");
        userIcon = optString(json, "usericon");
        userName = optString(json, "username");
        createdAt = optString(json, "created_at");
    }

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public String getBody() {
        return body;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public String getUserName() {
        return userName;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}

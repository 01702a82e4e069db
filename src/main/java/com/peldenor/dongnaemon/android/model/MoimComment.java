/*
 * Holds one comment on a Moim, filled from a JSON object with snake_case keys or left blank by the
 * no-arg constructor; getters and setters expose the fields under camelCase names.
 */
package com.peldenor.dongnaemon.android.model;

import org.json.JSONObject;

public class MoimComment {
    private int id;
    private int moim_id;
    private int user_id;
    private String body;
    private String created_at;
    private String usericon;
    private String username;

    /**
     * Leaves every field at its Java default: ints 0, strings null.
     */
    public MoimComment() {

    }

    /**
     * The opt methods here take no fallback, so an absent key gives 0 for numbers and "" for
     * strings, never null. SayComment, by contrast, leaves strings null when a key is absent.
     */
    public MoimComment(JSONObject jsonObject) {

        setId(jsonObject.optInt("id"));
        setMoimId(jsonObject.optInt("moim_id"));
        setUserId(jsonObject.optInt("user_id"));
        setBody(jsonObject.optString("body"));
        setCreatedAt(jsonObject.optString("created_at"));
        setUserIcon(jsonObject.optString("usericon"));
        setUserName(jsonObject.optString("username"));

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMoimId() {
        return moim_id;
    }

    public void setMoimId(int moim_id) {
        this.moim_id = moim_id;
    }

    public int getUserId() {
        return user_id;
    }

    public void setUserId(int user_id) { this.user_id = user_id; }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public String getUserIcon() {
        return usericon;
    }

    public void setUserIcon(String icon) {
        this.usericon = icon;
    }

    public String getUserName() {
        return username;
    }

    public void setUserName(String userName) {
        this.username = userName;
    }
}

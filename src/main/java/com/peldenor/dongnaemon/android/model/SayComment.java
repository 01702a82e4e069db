/*
 * Holds one comment on a Say, filled from a JSON object with snake_case keys or left blank by the
 * no-arg constructor; getters and setters expose the fields under camelCase names.
 */
package com.peldenor.dongnaemon.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SayComment {
    private int id;
    private int say_id;
    private int user_id;
    private String body;
    private String created_at;
    private String usericon;
    private String username;

    /**
     * Leaves ints at 0 and strings at null.
     */
    public SayComment() {

    }

    /**
     * Each key is read with a strict getter in its own try block, and the later keys are still
     * read after one fails. The empty catch leaves the failed field at its Java default, 0 or
     * null. So an absent body or username stays null here, whereas MoimComment gets "" in the same
     * case.
     */
    public SayComment(JSONObject jsonObject) {
        try { setId(jsonObject.getInt("id")); } catch (JSONException e) { };
        try { setSayId(jsonObject.getInt("say_id")); } catch (JSONException e) { };
        try { setUserId(jsonObject.getInt("user_id")); } catch (JSONException e) { };
        try { setBody(jsonObject.getString("body")); } catch (JSONException e) { };
        try { setCreatedAt(jsonObject.getString("created_at")); } catch (JSONException e) { };
        try { setUserIcon(jsonObject.getString("usericon")); } catch (JSONException e) { };
        try { setUserName(jsonObject.getString("username")); } catch (JSONException e) { };

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSayId() {
        return say_id;
    }

    public void setSayId(int say_id) {
        this.say_id = say_id;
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

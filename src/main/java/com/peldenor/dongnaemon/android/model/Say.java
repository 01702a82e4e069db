/*
 * Holds one Say post read from a JSON object, along with per-viewer flags and an expanded state,
 * and can write part of it back to JSON. The JSON constructor reads each key inside its own try
 * block. A missing or mistyped key therefore falls back to a default without stopping the
 * remaining keys. toJSON writes only the core post fields, so an object rebuilt from its output
 * gets false for the liked, friend and following flags. The expanded state is neither read from
 * nor written to JSON.
 */
package com.peldenor.dongnaemon.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Say {
    private int id;
    private int user_id;
    private String usericon;
    private String username;
    private String img_src;
    private String body;
    private double latitude;
    private double longitude;
    private int cnt_like;
    private int cnt_comment;
    private String created_at;
    private String updated_at;
    private String deleted_at;
    private boolean liked = false;
    private boolean isFriend = false;
    private boolean isFollowing = false;
    private boolean isExpanded = false;
    /**
     * Kept as the raw integer from is_auction; isAuction() treats any positive value as true, and
     * toJSON writes the integer back unchanged.
     */
    private int isAuction = 0;

    /**
     * Leaves usericon, username, the coordinates, updated_at and deleted_at at their Java
     * defaults, null or 0. The other fields are set explicitly to the same kind of empty values.
     */
    public Say() {
        setId(0);
        setUserId(0);
        setImgSrc(null);
        setBody(null);
        setCntLike(0);
        setCntComment(0);
        setCreatedAt(null);
    }

    /**
     * The strict getters throw JSONException when a key is absent or holds the wrong type. Each
     * catch then substitutes 0, null or false for that one field. updated_at and deleted_at are
     * not read here.
     */
    public Say(JSONObject jsonObject) {
        try { setId(jsonObject.getInt("id")); } catch (JSONException e) { setId(0); }
        try { setUserId(jsonObject.getInt("user_id")); } catch (JSONException e) { setUserId(0); }
        try { setUserIcon(jsonObject.getString("usericon")); } catch (JSONException e) { setUserIcon(null); }
        try { setUserName(jsonObject.getString("username")); } catch (JSONException e) { setUserName(null); }
        try { setImgSrc(jsonObject.getString("img_src")); } catch (JSONException e) { setImgSrc(null); }
        try { setBody(jsonObject.getString("body")); } catch (JSONException e) { setBody(null); }
        try { setLatitude(jsonObject.getDouble("latitude")); } catch (JSONException e) { setLatitude(0); }
        try { setLongitude(jsonObject.getDouble("longitude")); } catch (JSONException e) { setLongitude(0); }
        try { setCntLike(jsonObject.getInt("cnt_like")); } catch (JSONException e) { setCntLike(0); }
        try { setCntComment(jsonObject.getInt("cnt_comment")); } catch (JSONException e) { setCntComment(0); }
        try { setCreatedAt(jsonObject.getString("created_at")); } catch (JSONException e) { setCreatedAt(null); }
        try {
            // The flags arrive as integers: any positive value sets true, while 0 or a negative
            // value sets false. A missing or non-integer value also gives false.
            int liked_int = jsonObject.getInt("liked");
            if (liked_int > 0) setLiked(true);
            else setLiked(false);
        } catch (JSONException e) { setLiked(false); }
        try {
            int is_friend = jsonObject.getInt("is_friend");
            if (is_friend > 0) setFriend(true);
            else setFriend(false);
        } catch (JSONException e) { setFriend(false); }
        try {
            int is_following = jsonObject.getInt("is_following");
            if (is_following > 0) setFollowing(true);
            else setFollowing(false);
        } catch (JSONException e) { setFollowing(false); }

        // Uses optInt, so a missing or non-numeric is_auction gives 0, which isAuction() reports
        // as false.
        setAuction(jsonObject.optInt("is_auction", 0));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return user_id;
    }

    public void setUserId(int user_id) {
        this.user_id = user_id;
    }

    public String getUserIcon() {
        return usericon;
    }

    public void setUserIcon(String usericon) {
        this.usericon = usericon;
    }

    public String getUserName() {
        return username;
    }

    public void setUserName(String userName) {
        this.username = userName;
    }

    public String getImgSrc() {
        return img_src;
    }

    public void setImgSrc(String img_src) {
        this.img_src = img_src;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getCntLike() {
        return cnt_like;
    }

    public void setCntLike(int cnt_like) {
        this.cnt_like = cnt_like;
    }

    public int getCntComment() {
        return cnt_comment;
    }

    public void setCntComment(int cnt_comment) {
        this.cnt_comment = cnt_comment;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public void setUpdatedAt(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getDeletedAt() {
        return deleted_at;
    }

    public void setDeletedAt(String deleted_at) {
        this.deleted_at = deleted_at;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setFriend(boolean friend) {
        isFriend = friend;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setFollowing(boolean following) {
        isFollowing = following;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public boolean isAuction() {
        // Any positive value counts, so 2 is as much an auction as 1.
        return isAuction > 0;
    }

    public int getAuction() {
        return isAuction;
    }

    public void setAuction(int auction) {
        isAuction = auction;
    }

    /**
     * Writes id, user_id, img_src, usericon, username, body, the coordinates, both counts,
     * is_auction and created_at. The three flags, updated_at and deleted_at are left out. org.json
     * drops a key whose value is null, so a null body or img_src is simply absent, and new Say on
     * the result reads it back as null.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = null;

        try {
            // Created before any put, so if a put throws, the catch lets the method return the
            // partly filled object rather than null.
            jsonObject = new JSONObject();
            jsonObject.put("id", getId());
            jsonObject.put("user_id", getUserId());
            jsonObject.put("img_src", getImgSrc());
            jsonObject.put("usericon", getUserIcon());
            jsonObject.put("username", getUserName());
            jsonObject.put("body", getBody());
            jsonObject.put("latitude", getLatitude());
            jsonObject.put("longitude", getLongitude());
            jsonObject.put("cnt_like", getCntLike());
            jsonObject.put("cnt_comment", getCntComment());
            jsonObject.put("is_auction", getAuction());
            jsonObject.put("created_at", getCreatedAt());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}

/*
 * Reads a notice's title, body, image source and thumbnail source from JSON once in the
 * constructor; each missing or null key becomes "" through Model.optString, so the getters never
 * return null.
 */
package com.peldenor.dongnaemon.android.model;

import org.json.JSONObject;

/**
 * The data of a plaza item of type NOTICE.
 */
public class Notice extends Model {
    private String title;
    private String body;
    private String imgSrc;
    private String thumbSrc;

    public Notice(JSONObject json) {
        title = optString(json, "title");
        body = optString(json, "body");
        imgSrc = optString(json, "img_src");
        thumbSrc = optString(json, "thumb_src");
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getImgSrc() {
        return imgSrc;
    }

    public String getThumbSrc() {
        return thumbSrc;
    }
}

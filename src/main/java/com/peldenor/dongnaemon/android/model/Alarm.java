/*
 * Notification record built from server JSON, plus helpers that turn it into display text. The
 * JSON constructor fills each field and substitutes a default when a key is missing: type NORMAL,
 * ids 0, count 1, null strings and an empty sender name. getBodyString picks a localized format
 * from the type, sender and count, and falls back to the raw body. getTitleString picks a title
 * from the type and defaults to the app name. The empty flag is separate from the data and is
 * changed only by setEmpty and unsetEmpty.
 */
package com.peldenor.dongnaemon.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.peldenor.dongnaemon.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Alarm {
    public static final String GROUP_ALARM = "ALARM";
    public static final String GROUP_MESSAGE = "MESSAGE";
    public static final String GROUP_USER = "USER";

    /**
     * Values matched against type in getBodyString and getTitleString; getBodyString also accepts
     * the shorter LIKE, COMMENT and OTHER_COMMENT spellings.
     */
    public static final String TYPE_MESSAGE = "MESSAGE";
    public static final String TYPE_FOLLOW = "FOLLOW";
    public static final String TYPE_FOLLOWBACK = "FOLLOWBACK";
    public static final String TYPE_FRIEND = "FRIEND";
    public static final String TYPE_SAY_LIKE = "SAY_LIKE";
    public static final String TYPE_SAY_COMMENT = "SAY_COMMENT";
    public static final String TYPE_SAY_COMMENTBACK = "SAY_COMMENTBACK";
    public static final String TYPE_SAY_OTHER_COMMENT = "SAY_OTHER_COMMENT";

    private int id;
    private String type;
    private String imgSrc;
    private int targetId;
    private int senderId;
    private String senderName;
    private int receiverId;
    private int count;
    private String body;
    private String createdAt;
    private boolean isRead;
    /**
     * Nested object from the data key; optJSONObject leaves it null when the key is missing or is
     * not an object.
     */
    private JSONObject data;

    /**
     * Not touched by the JSON constructor, so every parsed alarm starts out not empty.
     */
    private boolean mEmpty = false;

    public Alarm() {
    }

    /**
     * getString and getInt throw JSONException when a key is missing or cannot be converted, and
     * each catch stores that field's default instead.
     */
    public Alarm(JSONObject obj) {
        this.setId(obj.optInt("id", 0));

        try {
            this.setType(obj.getString("type"));
        } catch (JSONException e) {
            this.setType("NORMAL");
        }

        try {
            this.setImgSrc(obj.getString("img_src"));
        } catch (JSONException e) {
            this.setImgSrc(null);
        }

        try {
            this.setTargetId(obj.getInt("target_id"));
        } catch (JSONException e) {
            this.setTargetId(0);
        }

        try {
            this.setSenderId(obj.getInt("sender_id"));
        } catch (JSONException e) {
            this.setSenderId(0);
        }

        // A missing sender name becomes an empty string, which makes getBodyString return the body
        // as is.
        this.setSenderName(obj.optString("sender_name", ""));

        try {
            this.setReceiverId(obj.getInt("receiver_id"));
        } catch (JSONException e) {
            this.setReceiverId(0);
        }

        // Defaults to 1, the single-sender case in getBodyString.
        this.setCount(obj.optInt("count", 1));

        try {
            this.setBody(obj.getString("body"));
        } catch (JSONException e) {
            this.setBody(null);
        }

        try {
            this.setCreatedAt(obj.getString("created_at"));
        } catch (JSONException e) {
            this.setCreatedAt(null);
        }

        // Only an is_viewed of exactly 1 counts as read; a missing key reads as 0, which is
        // unread.
        this.setRead(obj.optInt("is_viewed", 0) == 1);

        this.setData(obj.optJSONObject("data"));
    }

    /**
     * Id 를 반환 합니다.
     */
    public int getId() {
        return id;
    }

    /**
     * Id 를 설정 합니다.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * 데이터가 유효 한지 반환 합니다.
     */
    public boolean isEmpty() {
        return mEmpty;
    }

    /**
     * 데이터를 유효하지 않은 상태로 만듭니다.
     */
    public void setEmpty() {
        mEmpty = true;
    }

    /**
     * 데이터를 유효 상태로 만듭니다.
     */
    public void unsetEmpty() {
        mEmpty = false;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImgSrc() {
        return imgSrc;
    }

    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public int getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public String toString() {
        return "[type:" + type + ", targetId: " + targetId + ", senderId: " + senderId + ", senderName: " + senderName + ", receiverId: " + receiverId + ", count:" + count + ", body: " + body + ", imgSrc: " + imgSrc + "]";
    }

    /**
     * 알람을 확인했을 때
     */
    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * Builds the text shown for this alarm. Types whose branch is empty, such as MESSAGE,
     * FOLLOWBACK and SAY_COMMENTBACK, and unknown types leave msg empty, so they fall back to the
     * body.
     */
    public String getBodyString(Context c) {
        String msg = "";

        // 보내는 사람이 없는 경우 그냥 본문으로 보냅니다.
        if (TextUtils.isEmpty(this.senderName)) {
            msg = this.body;
        } else {
            if (type.equals(Alarm.TYPE_MESSAGE)) {
            } else if (type.equals(Alarm.TYPE_FOLLOW)) {
                String format = c.getString(R.string.alarm_follow);
                msg = String.format(format, this.senderName);
            } else if (type.equals(Alarm.TYPE_FOLLOWBACK)) {
            } else if (type.equals(Alarm.TYPE_FRIEND)) {
                String format = c.getString(R.string.alarm_friend);
                msg = String.format(format, this.senderName);
            } else if (type.equals(Alarm.TYPE_SAY_LIKE) || type.equals("LIKE")) {
                String format;
                if (this.count > 1) {
                    format = c.getString(R.string.alarm_say_like_many);
                } else {
                    format = c.getString(R.string.alarm_say_like);
                }
                // The second argument counts the others besides the named sender. Example:
                // SAY_LIKE with count 3 picks the many format with (sender, 2); count 1 picks the
                // single format and still passes 0.
                msg = String.format(format, this.senderName, this.count - 1);
            } else if (type.equals(Alarm.TYPE_SAY_COMMENT) || type.equals("COMMENT")) {
                String format;
                if (this.count > 1) {
                    format = c.getString(R.string.alarm_say_comment_many);
                } else {
                    format = c.getString(R.string.alarm_say_comment);
                }
                msg = String.format(format, this.senderName, this.count - 1);
            } else if (type.equals(Alarm.TYPE_SAY_OTHER_COMMENT) || type.equals("OTHER_COMMENT")) {
                String format;
                if (this.count > 1) {
                    format = c.getString(R.string.alarm_say_other_comment_many);
                } else {
                    format = c.getString(R.string.alarm_say_other_comment);
                }
                msg = String.format(format, this.senderName, this.count - 1);
            } else if (type.equals(Alarm.TYPE_SAY_COMMENTBACK)) {
            }

            // Covers every branch that set no text.
            if (TextUtils.isEmpty(msg)) {
                msg = this.body;
            }
        }
        return msg;
    }

    /**
     * MESSAGE, FOLLOW and the four SAY types get their own titles. FOLLOWBACK, FRIEND, the short
     * spellings such as LIKE and any other type fall through to the app name.
     */
    public String getTitleString(Context c) {
        if (type.equals(Alarm.TYPE_MESSAGE)) {
            return c.getString(R.string.alarm_message_title);
        } else if (type.equals(Alarm.TYPE_FOLLOW)) {
            return c.getString(R.string.alarm_user_title);
        } else if (type.equals(Alarm.TYPE_FOLLOWBACK)) {
        } else if (type.equals(Alarm.TYPE_FRIEND)) {
        } else if (type.equals(Alarm.TYPE_SAY_LIKE) || type.equals(Alarm.TYPE_SAY_COMMENT) ||
                type.equals(Alarm.TYPE_SAY_OTHER_COMMENT) || type.equals(Alarm.TYPE_SAY_COMMENTBACK)) {
            return c.getString(R.string.alarm_alarm_title);
        }
        return c.getString(R.string.app_name);
    }
}

/*
 * Process-wide login state kept in static fields: the login flag, the current User, a last id and
 * a usable flag. init must run before save or load, because both open KVDB with the stored
 * Context. save writes the login flag and the user as JSON. load reads them back and rebuilds the
 * User through setUser, which also copies the user's id into last_id.
 */
package com.peldenor.dongnaemon.android.model;

import android.content.Context;

import com.peldenor.util.KVDB;

import org.json.JSONObject;

/**
 * 인증 모델 입니다.
 * Static 으로 구성 됩니다.
 */
public class Auth {
    private static final String TAG = "Auth";
    /**
     * Set only by init; save and load pass it to KVDB.getInstance.
     */
    private static Context mContext;
    private static boolean is_login;
    private static User user;
    /**
     * Reset to 0 by init, then set to the id of each user passed to setUser.
     */
    private static int last_id;
    private static boolean mIsUsable;

    /**
     * 기본 초기화 작업을 실핼합니다.
     *
     * @param context
     */
    public static void init(Context context) {
        mContext = context;
        setLastId(0);
    }

    public static boolean isLogin() {
        return is_login;
    }

    public static void setLogin(boolean login) {
        is_login = login;
    }

    public static void setUser(User user) {
        Auth.user = user;
        // The user must not be null, because its id is read here.
        setLastId(Auth.user.getId());
    }

    public static void setUser(JSONObject jsonObject) {
        // jsonToUser gives null for null JSON, so this also needs a non-null object.
        Auth.user = jsonToUser(jsonObject);
        setLastId(Auth.user.getId());
    }

    public static User getUser() {
        return user;
    }

    /**
     * KVDB 에 로그인 정보를 저장합니다.
     */
    public static void save() {
        KVDB db = KVDB.getInstance(mContext);

        db.setBoolean("is_login", is_login);

        if (user != null) {
            db.setJSON("user", userToJson(user));
        } else {
            // A null user writes null under the same key and replaces any stored user.
            db.setJSON("user", null);
        }

        db.debug();
    }

    /**
     * KVDB 에 로그인 정보를 읽어 옵니다.
     */
    public static void load() {
        KVDB db = KVDB.getInstance(mContext);
        if (db != null) {
            is_login = db.getBoolean("is_login");

            JSONObject userJson = db.getJSON("user");

            // When no user is stored, the user already in memory is kept, not cleared.
            if (userJson != null) {
                setUser(userJson);
            }

            db.debug();
        }
    }

    /**
     * JSONObject 를 User 객체로 변환하여 반환합니다.
     */
    private static User jsonToUser(JSONObject o) {
        return (o != null) ? new User(o) : null;
    }

    /**
     * User 객체를 JSONObject 로 변환하여 반환합니다.
     */
    private static JSONObject userToJson(User o) {
        return o.toJSON();
    }

    public static void clearUser() {
        // Leaves the login flag and last_id as they were.
        user = null;
    }

    public static void setUsable() {
        mIsUsable = true;
    }

    public static void setUnusable() {
        mIsUsable = false;
    }

    public static boolean isUsable() {
        return mIsUsable;
    }

    public static int getLastId() {
        return last_id;
    }

    public static void setLastId(int last_id) {
        Auth.last_id = last_id;
    }
}

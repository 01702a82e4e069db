/*
 * Wraps the app's user endpoints on one fixed API server: the lobby and relationship lists, follow
 * and block actions, profiles, alarm counters, heart and coin refresh, profile saving and password
 * requests. Two call styles coexist. The HttpRequest methods block the calling thread and return
 * parsed JSON, a model object, a Bundle or a boolean, with null, false or zeros on any failure.
 * The Volley methods queue a request through MyVolley and report later through a ResponseCallback
 * or a listener. Before any network work the code checks connectivity and, for per-user calls, the
 * login state and cached User held by Auth; heart refresh writes back into that cached user and
 * notifies the static mUpdateHeart listener plus MyBus subscribers.
 */
package com.peldenor.dongnaemon.android.controller;

import android.location.Location;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.peldenor.dongnaemon.android.Global;
import com.peldenor.dongnaemon.android.event.CoinUpdateEvent;
import com.peldenor.dongnaemon.android.event.HeartUpdateEvent;
import com.peldenor.dongnaemon.android.event.ReloadPhotoListEvent;
import com.peldenor.dongnaemon.android.event.ReloadSayListEvent;
import com.peldenor.dongnaemon.android.event.UserFollowedEvent;
import com.peldenor.dongnaemon.android.event.UserUnfollowedEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Say;
import com.peldenor.dongnaemon.android.model.User;
import com.github.kevinsawicki.http.HttpRequest;
import com.peldenor.util.NetworkUtils;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.geo.LocationFinder;
import com.peldenor.util.volley.GetRequest;
import com.peldenor.util.volley.JSONRequest;
import com.peldenor.util.volley.MyVolley;
import com.peldenor.util.volley.PostRequest;
import com.peldenor.util.volley.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class directly and all of them share the one heart
 * listener below.
 */
public class UserController {
    private static final String TAG = UserController.class.getSimpleName();
    /**
     * Base of every endpoint URL here; each method appends a path such as /user/lobby or
     * /user/follow, and clearAlarm receives the already joined URL from its three wrappers.
     */
    private static final String API_SERVER = "http://203.0.113.1:31000";
    /**
     * The single heart listener shared by the whole process; null means nobody is notified. Both
     * updateHeart variants call it after a successful refresh, on Volley's response delivery.
     */
    static OnUpdateHeart mUpdateHeart = null;

    /**
     * Replaces any earlier listener rather than adding one, so only the last registration receives
     * updates; passing null detaches it. Since the field is static, the listener stays referenced
     * until it is replaced or cleared.
     */
    public static void setOnUpdateHeart(OnUpdateHeart onUpdateHeart) {
        mUpdateHeart = onUpdateHeart;
    }

    /**
     * Receives the heart and coin counts just written into the cached user, so a screen can update
     * without reading Auth itself.
     */
    public interface OnUpdateHeart {
        public void onUpdate(int heart, int coin);
    }

    /**
     * Blocking GET for the lobby list; because body() waits on the network it must run off the
     * main thread. Returns the response's "data" array, or null when offline, when the request or
     * JSON parsing fails, or when the array is empty, so callers cannot tell an empty page from a
     * failure. skip is sent unchanged as the skip query parameter.
     */
    public static JSONArray updateLobby(int skip) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            String url = API_SERVER + "/user/lobby?skip=" + skip;
            // Zero marks an unknown coordinate: every check below treats a value at or under zero
            // as missing, and that applies to negative values too.
            double latitude = 0f;
            double longitude = 0f;
            // The device's last known fix, which may be null; it seeds the coordinates and is
            // reused as a fallback after the stored user's values.
            Location l = LocationFinder.getLastLocation();
            if (l != null) {
                latitude = l.getLatitude();
                longitude = l.getLongitude();
            }

            // A logged-in user's stored coordinates replace the device fix, and the email is added
            // so the server knows who is asking.
            if (Auth.isLogin()) {
                Auth.load();
                User user = Auth.getUser();
                if (user != null) {
                    String email = user.getEmail();
                    url += "&email=" + email;

                    latitude = user.getLatitude();
                    longitude = user.getLongitude();

                    // If either stored coordinate is missing, both are replaced by the town
                    // coordinates. Example: stored (0, 127.0) with town (37.5, 127.0) sends (37.5,
                    // 127.0).
                    if (latitude <= 0f || longitude <= 0f) {
                        latitude = user.getTownLatitude();
                        longitude = user.getTownLongitude();
                    }
                }
            }

            // Fall back to the device location when the user has none.
            if ((latitude <= 0f || longitude <= 0f) && l != null) {
                latitude = l.getLatitude();
                longitude = l.getLongitude();
            }

            // Default coordinates when no location is known at all.
            if (latitude <= 0f || longitude <= 0f) {
                latitude = 37.566534;
                longitude = 126.977971;
            }

            // Coordinates go last, in double's string form, whichever source won the chain of
            // user, town, device and default.
            url += "&latitude=" + latitude + "&longitude=" + longitude;

            try {
                // HttpRequestException from the request or from reading the body is caught in the
                // outer block; JSON errors are caught in the inner one, and both lead to the null
                // return.
                HttpRequest request = HttpRequest.get(url);
                String response = request.body();
                if (response != null) {
                    try {
                        JSONObject oResponse = new JSONObject(response);
                        // getJSONArray throws when "data" is missing or isn't an array, which
                        // lands in the catch and gives null.
                        JSONArray jaData = oResponse.getJSONArray("data");
                        if (jaData != null && jaData.length() > 0) {
                            return jaData;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Blocking multipart POST. Runs only when connected, logged in, both ids are positive and Auth
     * has a user; the sent user_id is the argument, not the cached user's id. Returns true only
     * when the response "type" equals "ok" ignoring case; every other outcome returns false.
     */
    public static boolean follow(int user_id, int follow_id) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext()) && Auth.isLogin()) {
            if (user_id > 0 && follow_id > 0) {
                String url = API_SERVER + "/user/follow";
                User user = Auth.getUser();
                if (user != null) {
                    try {
                        HttpRequest request = HttpRequest.post(url);
                        request.part("user_id", user_id);
                        request.part("follow_id", follow_id);

                        String response = request.body();
                        JSONObject obj = new JSONObject(response);
                        // getString throws when "type" is absent, so a body without it counts as
                        // failure through the catch.
                        if (obj != null && obj.getString("type").equalsIgnoreCase("ok")) {
                            // optBoolean yields false when "is_friend" is absent from the data
                            // object.
                            boolean is_friend = obj.optJSONObject("data").optBoolean("is_friend");
                            // The event is posted only on success and before returning, so
                            // subscribers learn of the followed id and its is_friend flag right
                            // away.
                            MyBus.post(new UserFollowedEvent(follow_id, is_friend));
                            return true;
                        }
                    } catch (JSONException | HttpRequest.HttpRequestException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same guards and request shape as follow, against the unfollow path; on an "ok" response it
     * posts UserUnfollowedEvent with the id before returning true.
     */
    public static boolean unfollow(int user_id, int follow_id) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext()) && Auth.isLogin()) {
            if (user_id > 0 && follow_id > 0) {
                String url = API_SERVER + "/user/unfollow";
                User user = Auth.getUser();
                if (user != null) {
                    try {
                        HttpRequest request = HttpRequest.post(url);
                        request.part("user_id", user_id);
                        request.part("follow_id", follow_id);

                        String response = request.body();
                        JSONObject obj = new JSONObject(response);
                        if (obj != null && obj.getString("type").equalsIgnoreCase("ok")) {
                            MyBus.post(new UserUnfollowedEvent(follow_id));
                            return true;
                        }
                    } catch (JSONException | HttpRequest.HttpRequestException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Blocking GET of the following list for the given id; same result rules as updateLobby, null
     * for offline, failure or an empty array. No login is required.
     */
    public static JSONArray listFollowing(int user_id) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            String url = API_SERVER + "/user/listFollowing?id=" + user_id;

            try {
                HttpRequest request = HttpRequest.get(url);
                String response = request.body();
                if (response != null) {
                    try {
                        JSONArray array;
                        JSONObject obj = new JSONObject(response);
                        array = obj.getJSONArray("data");
                        if (array != null && array.length() > 0) {
                            return array;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same pattern as listFollowing against the follower path; null covers both failure and an
     * empty list.
     */
    public static JSONArray listFollower(int user_id) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            String url = API_SERVER + "/user/listFollower?id=" + user_id;

            try {
                HttpRequest request = HttpRequest.get(url);
                String response = request.body();
                if (response != null) {
                    try {
                        JSONArray array;
                        JSONObject obj = new JSONObject(response);
                        array = obj.getJSONArray("data");
                        if (array != null && array.length() > 0) {
                            return array;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same pattern as listFollowing against the friend path; null covers both failure and an empty
     * list.
     */
    public static JSONArray listFriend(int user_id) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            String url = API_SERVER + "/user/listFriend?id=" + user_id;

            try {
                HttpRequest request = HttpRequest.get(url);
                String response = request.body();
                if (response != null) {
                    try {
                        JSONArray array;
                        JSONObject obj = new JSONObject(response);
                        array = obj.getJSONArray("data");
                        if (array != null && array.length() > 0) {
                            return array;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Blocking POST that blocks block_id for user_id, guarded like follow. Returns true only for
     * an "ok" type.
     */
    public static boolean block(int user_id, int block_id) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext()) && Auth.isLogin()) {
            if (user_id > 0 && block_id > 0) {
                String url = API_SERVER + "/user/block";
                User user = Auth.getUser();
                if (user != null) {
                    try {
                        HttpRequest request = HttpRequest.post(url);
                        request.part("user_id", user_id);
                        request.part("block_id", block_id);

                        String response = request.body();
                        // Both reload events fire as soon as a body has arrived, before it is
                        // parsed, so list screens reload whatever the server answered; they are
                        // skipped only when the request itself throws.
                        MyBus.post(new ReloadSayListEvent());
                        MyBus.post(new ReloadPhotoListEvent());
                        JSONObject obj = new JSONObject(response);
                        if (obj != null && obj.getString("type").equalsIgnoreCase("ok")) {
                            return true;
                        }
                    } catch (JSONException | HttpRequest.HttpRequestException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Mirror of block against the unblock path, with the same early reload events and the same
     * true-only-on-"ok" result.
     */
    public static boolean unblock(int user_id, int block_id) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext()) && Auth.isLogin()) {
            if (user_id > 0 && block_id > 0) {
                String url = API_SERVER + "/user/unblock";
                User user = Auth.getUser();
                if (user != null) {
                    try {
                        HttpRequest request = HttpRequest.post(url);
                        request.part("user_id", user_id);
                        request.part("block_id", block_id);

                        String response = request.body();
                        MyBus.post(new ReloadSayListEvent());
                        MyBus.post(new ReloadPhotoListEvent());
                        JSONObject obj = new JSONObject(response);
                        if (obj != null && obj.getString("type").equalsIgnoreCase("ok")) {
                            return true;
                        }
                    } catch (JSONException | HttpRequest.HttpRequestException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Blocking GET building a User from the response's "data" object; user_id and profile_id are
     * both sent so the server knows who views whom. Returns null when offline, on a failed
     * request, on a missing or non-object "data", or when that object has no keys.
     */
    public static User getProfile(int user_id, int profile_id) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            String url = API_SERVER + "/user/profile?user_id=" + user_id + "&profile_id=" + profile_id;

            try {
                HttpRequest request = HttpRequest.get(url);
                String response = request.body();
                if (response != null) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        JSONObject data = obj.getJSONObject("data");
                        if (data != null && data.length() > 0) {
                            return new User(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Blocking GET of the three unread counters for the cached user. The Bundle always holds
     * cnt_user, cnt_msg and cnt_alarm: zeros whenever the device is offline, the user is not
     * logged in, the request fails or the type is not "ok".
     */
    public static Bundle getAlarmCnt() {
        Bundle b = new Bundle();
        b.putInt("cnt_user", 0);
        b.putInt("cnt_msg", 0);
        b.putInt("cnt_alarm", 0);

        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext()) && Auth.isLogin()) {
            String url = API_SERVER + "/user/get_alarm_cnt";
            User user = Auth.getUser();
            if (user != null) {
                url += "?user_id=" + user.getId();

                try {
                    HttpRequest request = HttpRequest.get(url);
                    String response = request.body();

                    JSONObject json;
                    try {
                        json = new JSONObject(response);
                        if (json != null && json.getString("type").equalsIgnoreCase("ok")) {
                            if (json.has("data")) {
                                // Cleared and rebuilt only once an "ok" response with "data"
                                // arrives; a key missing from data is written as 0. Example: data
                                // {"cnt_msg":2} gives cnt_user 0, cnt_msg 2, cnt_alarm 0.
                                b.clear();

                                JSONObject data = json.getJSONObject("data");
                                if (data.has("cnt_user")) {
                                    b.putInt("cnt_user", data.getInt("cnt_user"));
                                } else {
                                    b.putInt("cnt_user", 0);
                                }
                                if (data.has("cnt_msg")) {
                                    b.putInt("cnt_msg", data.getInt("cnt_msg"));
                                } else {
                                    b.putInt("cnt_msg", 0);
                                }
                                if (data.has("cnt_alarm")) {
                                    b.putInt("cnt_alarm", data.getInt("cnt_alarm"));
                                } else {
                                    b.putInt("cnt_alarm", 0);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (HttpRequest.HttpRequestException e) {
                    e.printStackTrace();
                }
            }
        }

        return b;
    }

    /**
     * Each of the three wrappers points clearAlarm at a different reset path and returns the
     * counters that call yields.
     */
    public static Bundle clearUserCnt() {
        return clearAlarm(API_SERVER + "/user/clear_user_cnt");
    }

    public static Bundle clearMessageCnt() {
        return clearAlarm(API_SERVER + "/user/clear_msg_cnt");
    }

    public static Bundle clearAlarmCnt() {
        return clearAlarm(API_SERVER + "/user/clear_alarm_cnt");
    }

    /**
     * Blocking POST of the cached user's id to the given full URL. Unlike getAlarmCnt, the new
     * counters are read from the top level of the response, not from "data", and all three keys
     * are required: a missing one throws into the catch. Returns zeros when offline, logged out or
     * not "ok".
     */
    public static Bundle clearAlarm(String action) {
        Bundle b = new Bundle();
        b.putInt("cnt_user", 0);
        b.putInt("cnt_msg", 0);
        b.putInt("cnt_alarm", 0);

        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext()) && Auth.isLogin()) {
            User user = Auth.getUser();
            if (user != null) {
                try {
                    HttpRequest request = HttpRequest.post(action);
                    request.part("user_id", user.getId());
                    String response = request.body();

                    JSONObject json = new JSONObject(response);
                    if (json != null && json.getString("type").equalsIgnoreCase("ok")) {
                        b.clear();
                        b.putInt("cnt_user", json.getInt("cnt_user"));
                        b.putInt("cnt_msg", json.getInt("cnt_msg"));
                        b.putInt("cnt_alarm", json.getInt("cnt_alarm"));
                    }
                } catch (JSONException | HttpRequest.HttpRequestException e) {
                    e.printStackTrace();
                }
            }
        }

        return b;
    }

    /**
     * Queues an async refresh of hearts and coins, only when connected, the app is in the
     * foreground and a user is logged in; otherwise nothing happens. Network failures are ignored.
     */
    public static void updateHeart() {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            if (Global.isForeground()) {
                if (Auth.isLogin()) {
                    User user = Auth.getUser();
                    if (user != null) {
                        GetRequest request = new GetRequest.Builder()
                                .url(API_SERVER + "/user/update_user_active")
                                .add("user_id", user.getId())
                                .callback(new ResponseCallback() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        // The user is re-read when the response arrives rather
                                        // than captured at queue time, so if Auth has no user by
                                        // then the update is skipped.
                                        User user = Auth.getUser();
                                        if (user != null) {
                                            JSONObject d = (JSONObject) data;
                                            // Each field is read on its own with the cached value
                                            // as fallback, so one missing key does not block the
                                            // others. Example: {"cnt_heart":3} gives hearts 3,
                                            // coins unchanged, nextheart_at "".
                                            int cnt_heart = user.getHeart();
                                            try {
                                                cnt_heart = d.getInt("cnt_heart");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            int cnt_coin = user.getCoin();
                                            try {
                                                cnt_coin = d.getInt("cnt_coin");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            // Unlike the two counts, nextheart_at falls back to an
                                            // empty string rather than the cached value.
                                            String nextheart_at = "";
                                            try {
                                                nextheart_at = d.getString("nextheart_at");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            user.setHeart(cnt_heart);
                                            user.setCoin(cnt_coin);
                                            user.setNextheartAt(nextheart_at);
                                            // Stored before the listener and events run, so
                                            // anything reading Auth in response sees the new
                                            // counts.
                                            Auth.setUser(user);

                                            if (mUpdateHeart != null) {
                                                mUpdateHeart.onUpdate(cnt_heart, cnt_coin);
                                            }

                                            // The bus events carry the same numbers the listener
                                            // just received, for subscribers that do not register
                                            // a listener.
                                            MyBus.post(new HeartUpdateEvent(cnt_heart));
                                            MyBus.post(new CoinUpdateEvent(cnt_coin));
                                        }
                                    }

                                    // Server-reported failures are dropped with no retry and no
                                    // change to the cached user.
                                    @Override
                                    public void onFail(String message, int code) {

                                    }

                                    // Transport errors are likewise dropped.
                                    @Override
                                    public void onError(VolleyError volleyError) {

                                    }
                                })
                                .generate();
                        MyVolley.add(request);
                    }
                }
            }
        }
    }

    /**
     * Like updateHeart() but forwards each outcome to the optional callback. While the app is in
     * the background it instead reports the user inactive, using Auth.getLastId() and no login
     * check. In that branch, when offline, or when logged out, the callback is never called.
     */
    public static void updateHeart(final ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            if (Global.isForeground()) {
                if (Auth.isLogin()) {
                    User user = Auth.getUser();
                    if (user != null) {
                        GetRequest request = new GetRequest.Builder()
                                .url(API_SERVER + "/user/update_user_active")
                                .add("user_id", user.getId())
                                .callback(new ResponseCallback() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        User user = Auth.getUser();
                                        if (user != null) {
                                            JSONObject d = (JSONObject) data;
                                            int cnt_heart = user.getHeart();
                                            try {
                                                cnt_heart = d.getInt("cnt_heart");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            int cnt_coin = user.getCoin();
                                            try {
                                                cnt_coin = d.getInt("cnt_coin");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            String nextheart_at = "";
                                            try {
                                                nextheart_at = d.getString("nextheart_at");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            user.setHeart(cnt_heart);
                                            user.setCoin(cnt_coin);
                                            user.setNextheartAt(nextheart_at);
                                            Auth.setUser(user);

                                            if (mUpdateHeart != null) {
                                                mUpdateHeart.onUpdate(cnt_heart, cnt_coin);
                                            }

                                            MyBus.post(new HeartUpdateEvent(cnt_heart));
                                            MyBus.post(new CoinUpdateEvent(cnt_coin));
                                        }

                                        // Called after the local update, and with the raw response
                                        // even when the cached user was gone and nothing was
                                        // stored.
                                        if (callback != null) {
                                            callback.onSuccess(data);
                                        }
                                    }

                                    @Override
                                    public void onFail(String message, int code) {
                                        // Failure and error are passed through unchanged; the
                                        // cached user is left as it was.
                                        if (callback != null) {
                                            callback.onFail(message, code);
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError volleyError) {
                                        if (callback != null) {
                                            callback.onError(volleyError);
                                        }
                                    }
                                })
                                .generate();
                        MyVolley.add(request);
                    }
                }
            } else {
                // This request has no callback, so its result is never observed; it needs only
                // connectivity, not a logged-in user.
                GetRequest request = new GetRequest.Builder()
                        .url(API_SERVER + "/user/update_user_inactive")
                        .add("user_id", Auth.getLastId())
                        .generate();
                MyVolley.add(request);
            }
        }
    }

    /**
     * Blocking GET of a user's most recent Say; needs a positive id. Returns null when offline,
     * when the request or parsing fails, or when the type is not "ok". A missing "data" throws in
     * getJSONObject and also ends in null.
     */
    public static Say getLatestSay(int user_id) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            if (user_id > 0) {
                String url = API_SERVER + "/user/get_latest_say?user_id=" + user_id;

                try {
                    HttpRequest request = HttpRequest.get(url);
                    String response = request.body();

                    JSONObject json;
                    json = new JSONObject(response);
                    if (json != null && json.getString("type").equalsIgnoreCase("ok")) {
                        JSONObject data = json.getJSONObject("data");
                        if (data != null) {
                            return new Say(data);
                        }
                    }
                } catch (JSONException | HttpRequest.HttpRequestException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Async fire-and-forget POST of the editable profile fields: the response is ignored, errors
     * are only printed, and nothing reaches the caller. Skipped silently when offline, when user
     * is null or when its id is not positive.
     */
    public static void save(User user) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            if (user != null && user.getId() > 0) {
                JSONRequest request = new JSONRequest(
                        Request.Method.POST,
                        API_SERVER + "/user/save",
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                volleyError.printStackTrace();
                            }
                        });

                // The id is turned into a string because every parameter is added as text; the
                // image slots are sent in order one to eight.
                request.addParam("id", "" + user.getId());
                request.addParam("dob", user.getDob());
                request.addParam("job", user.getJob());
                request.addParam("text", user.getText());
                request.addParam("img1", user.getImg1());
                request.addParam("img2", user.getImg2());
                request.addParam("img3", user.getImg3());
                request.addParam("img4", user.getImg4());
                request.addParam("img5", user.getImg5());
                request.addParam("img6", user.getImg6());
                request.addParam("img7", user.getImg7());
                request.addParam("img8", user.getImg8());

                // Queued on MyVolley's request queue directly rather than through MyVolley.add.
                MyVolley.getRequestQueue().add(request);
            }
        }
    }

    /**
     * Blocking GET of the navigation data object for the cached user. It requires Auth to hold a
     * user, since getId is called on it without a check. Returns null when offline, on failure, or
     * when "data" is an empty object.
     */
    public static JSONObject listNavUser() {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            int user_id = Auth.getUser().getId();
            String url = API_SERVER + "/user/listNavUser?id=" + user_id;

            try {
                HttpRequest request = HttpRequest.get(url);
                String response = request.body();
                if (response != null) {
                    try {
                        JSONObject obj;
                        JSONObject data;
                        obj = new JSONObject(response);
                        data = obj.getJSONObject("data");
                        if (data != null && data.length() > 0) {
                            return data;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same pattern as listFollowing against the tracking path; null covers failure and an empty
     * array.
     */
    public static JSONArray listTracking(int user_id) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            String url = API_SERVER + "/user/listTracking?id=" + user_id;

            try {
                HttpRequest request = HttpRequest.get(url);
                String response = request.body();
                if (response != null) {
                    try {
                        JSONArray array;
                        JSONObject obj = new JSONObject(response);
                        array = obj.getJSONArray("data");
                        if (array != null && array.length() > 0) {
                            return array;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Async GET of the cached user's block list, with the outcome delivered straight to callback.
     * callback must be non-null, and when online Auth must hold a user. Offline it fails at once
     * with the fixed message and code 9999, the same pair changePassword and findPw send.
     */
    public static void listBlock(ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            User user = Auth.getUser();
            GetRequest gr = new GetRequest.Builder()
                    .url(API_SERVER + "/user/listBlock")
                    .add("user_id", user.getId())
                    .callback(callback)
                    .generate();

            MyVolley.add(gr);
        } else {
            callback.onFail("\ub124\ud2b8\uc6cc\ud06c\uc5d0 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4", 9999);
        }
    }

    /**
     * Async POST of the current, new and confirmation passwords with the user id. The fields are
     * only forwarded, never compared here, and the result comes back through callback. When online
     * but logged out nothing is queued and callback is not called.
     */
    public static void changePassword(String pw_current, String pw_new, String pw_confirm, ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            if (Auth.isLogin()) {
                User user = Auth.getUser();

                PostRequest pr = new PostRequest(API_SERVER + "/user/change_password", callback);
                pr.addParam("pw_current", pw_current);
                pr.addParam("pw_new", pw_new);
                pr.addParam("pw_confirm", pw_confirm);
                pr.addParam("user_id", user.getId());
                MyVolley.add(pr);
            }
        } else {
            callback.onFail("\ub124\ud2b8\uc6cc\ud06c\uc5d0 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4", 9999);
        }
    }

    /**
     * Async POST asking the server to handle a forgotten password for the given email; language is
     * passed along as given. No login is needed, and offline it fails immediately with code 9999.
     */
    public static void findPw(String email, String language, ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            PostRequest pr = new PostRequest(API_SERVER + "/user/find_password", callback);
            pr.addParam("email", email);
            pr.addParam("language", language);
            MyVolley.add(pr);
        } else {
            callback.onFail("\ub124\ud2b8\uc6cc\ud06c\uc5d0 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4", 9999);
        }
    }

}

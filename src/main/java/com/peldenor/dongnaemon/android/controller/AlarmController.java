/*
 * Fetches and updates a user's alarms on the server. The blocking list(int) uses HttpRequest on
 * the calling thread and parses the reply into Alarm objects. The callback variant of list and
 * read queue their requests on MyVolley instead. Every method first asks NetworkUtils whether the
 * shared application context from Global is connected.
 */
package com.peldenor.dongnaemon.android.controller;

import android.text.TextUtils;

import com.peldenor.dongnaemon.android.Global;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.model.Alarm;
import com.github.kevinsawicki.http.HttpRequest;
import com.peldenor.util.NetworkUtils;
import com.peldenor.util.volley.GetRequest;
import com.peldenor.util.volley.MyVolley;
import com.peldenor.util.volley.PostRequest;
import com.peldenor.util.volley.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmController {
    /**
     * Returns null instead of an empty list in several cases: the id is zero or negative, the
     * device is offline, the request fails, the JSON cannot be parsed, or the "data" array is
     * empty. Callers therefore need a null check.
     */
    public static List<Alarm> list(int user_id) {
        if (user_id > 0) {
            String url = "http://203.0.113.10:31000/alarm/list?id=" + user_id;
            NetworkUtils n = new NetworkUtils();
            if (n.isConnected(Global.getContext())) {
                try {
                    // body() blocks until the whole response is read; HttpRequestException covers
                    // both connection and read failures.
                    String response = HttpRequest.get(url).body();
                    if (response != null) {
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            // getJSONArray throws JSONException when "data" is missing, so that
                            // case also ends in the null return.
                            JSONArray data = responseObj.getJSONArray("data");
                            if (data != null && data.length() > 0) {
                                List<Alarm> list = new ArrayList<>();
                                int length = data.length();
                                for (int i = 0; i < length; i++) {
                                    // Elements are converted in server order, so a three-element
                                    // "data" array yields a three-item list.
                                    list.add(new Alarm(data.getJSONObject(i)));
                                }
                                return list;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (HttpRequest.HttpRequestException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Connectivity is checked before the arguments. Either failure calls onFail synchronously with
     * a localized message and code 9999, so the callback can run before this method returns and
     * must be non-null.
     */
    public static void list(int user_id, String type, ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            if (user_id > 0 && ! TextUtils.isEmpty(type)) {
                GetRequest request = new GetRequest.Builder()
                        .url("http://203.0.113.10:31000/alarm/list")
                        .add("user_id", user_id)
                        .add("type", type)
                        .callback(callback)
                        .generate();
                MyVolley.add(request);
            } else {
                String msg = Global.getContext().getResources().getString(R.string.error_occured);
                callback.onFail(msg, 9999);
            }
        } else {
            String msg = Global.getContext().getResources().getString(R.string.error_no_network);
            callback.onFail(msg, 9999);
        }
    }

    public static void read(int alarm_id) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            // A null callback leaves the server's reply unreported, and nothing is sent while
            // offline.
            PostRequest pr = new PostRequest("http://203.0.113.10:31000/alarm/read", null);
            pr.addParam("alarm_id", alarm_id);
            MyVolley.add(pr);
        }
    }
}

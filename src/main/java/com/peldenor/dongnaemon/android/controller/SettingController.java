/*
 * Queues Volley GET requests for two settings endpoints on the API server: the user's content
 * filter and the app version. Each method builds a GetRequest carrying the caller's
 * ResponseCallback and returns at once, so results arrive only through that callback.
 */
package com.peldenor.dongnaemon.android.controller;

import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.util.volley.GetRequest;
import com.peldenor.util.volley.MyVolley;
import com.peldenor.util.volley.ResponseCallback;

public class SettingController {

    /**
     * Loads the content filter of the logged-in user. The callback may be null.
     */
    public static void loadFilter(ResponseCallback callback) {
        GetRequest.Builder builder = new GetRequest.Builder();
        builder.url("http://203.0.113.10:31000/setting/filter");
        // Without a login the filter is still requested, just with no user_id.
        if (Auth.isLogin()) {
            builder.add("user_id", Auth.getUser().getId());
        }
        builder.callback(callback);
        MyVolley.add(builder.generate());
    }

    public static void getVersion(ResponseCallback callback) {
        GetRequest request = new GetRequest.Builder()
                .url("http://203.0.113.10:31000/app/version")
                .callback(callback)
                .generate();
        MyVolley.add(request);
    }
}

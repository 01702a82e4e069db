/*
 * Fetches store listings by page and single store items through Volley, first checking
 * connectivity with NetworkUtils. Offline calls go to onFail with a fixed Korean message and code
 * 9999, not a string resource.
 */
package com.peldenor.dongnaemon.android.controller;

import com.peldenor.dongnaemon.android.Global;
import com.peldenor.util.NetworkUtils;
import com.peldenor.util.volley.GetRequest;
import com.peldenor.util.volley.MyVolley;
import com.peldenor.util.volley.ResponseCallback;

public class MoimStoreController {

    /**
     * The page is forwarded unchanged and no user_id is sent. The caller's callback receives the
     * response directly.
     */
    public static void loadList(int page, ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            GetRequest gr = new GetRequest.Builder()
                    .url("http://203.0.113.10:31000/moim/store/list")
                    .add("page", page)
                    .callback(callback)
                    .generate();
            MyVolley.add(gr);
        } else {
            callback.onFail("네트워크에 연결할 수 없습니다", 9999);
        }
    }

    /**
     * Same flow for one item, keyed by item_id.
     */
    public static void loadItem(int item_id, ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            GetRequest gr = new GetRequest.Builder()
                    .url("http://203.0.113.10:31000/moim/store/get")
                    .add("item_id", item_id)
                    .callback(callback)
                    .generate();
            MyVolley.add(gr);
        } else {
            callback.onFail("네트워크에 연결할 수 없습니다", 9999);
        }
    }
}

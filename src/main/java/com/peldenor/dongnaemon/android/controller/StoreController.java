/*
 * Store actions against the API server: fetching an item, buying or bidding on it, and reporting
 * the start and finish of a Google Play purchase. Each call queues a Volley request through
 * MyVolley and returns immediately. getItem adds user_id only when logged in, purchase checks
 * connectivity first and needs a logged-in user, and the two Google reports are sent only when
 * logged in.
 */
package com.peldenor.dongnaemon.android.controller;

import com.peldenor.dongnaemon.android.Global;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Item;
import com.peldenor.util.NetworkUtils;
import com.peldenor.util.volley.GetRequest;
import com.peldenor.util.volley.MyVolley;
import com.peldenor.util.volley.PostRequest;
import com.peldenor.util.volley.ResponseCallback;

public class StoreController {
    private static final String API_SERVER = "http://203.0.113.10:31000";

    public static void getItem(int item_id, ResponseCallback callback) {
        GetRequest.Builder builder = new GetRequest.Builder()
                .url(API_SERVER + "/store/item")
                .add("item_id", item_id)
                .callback(callback);
        if (Auth.isLogin()) {
            builder.add("user_id", Auth.getUser().getId());
        }
        MyVolley.add(builder.generate());
    }

    /**
     * Buys or bids for the item with its method; amount is the bid of an auction.
     */
    public static void purchase(Item item, ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            PostRequest request = new PostRequest(API_SERVER + "/store/purchase", callback);
            // Auth.getUser() is used without a login check, so purchase needs a logged-in user.
            request.addParam("user_id", Auth.getUser().getId());
            request.addParam("item_id", item.getId());
            request.addParam("method", item.getMethod());
            request.addParam("amount", item.getAmount());
            MyVolley.add(request);
        } else {
            String msg = Global.getContext().getResources().getString(R.string.error_no_network);
            // Offline, onFail runs at once with code 9999, so callback must not be null here.
            callback.onFail(msg, 9999);
        }
    }

    public static void purchaseGoogleStart(String sku, String payload) {
        postGoogle("/store/google/start", sku, payload);
    }

    public static void purchaseGoogleFinished(String sku, String payload) {
        postGoogle("/store/google/finish", sku, payload);
    }

    private static void postGoogle(String path, String sku, String payload) {
        if (Auth.isLogin()) {
            // Built with a null callback; these void methods give the caller no result, and
            // without a login nothing is sent.
            PostRequest request = new PostRequest(API_SERVER + path, null);
            request.addParam("user_id", Auth.getUser().getId());
            request.addParam("sku", sku);
            request.addParam("payload", payload);
            MyVolley.add(request);
        }
    }
}

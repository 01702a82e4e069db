/*
 * Plaza requests: lobby and item loads, like and unlike, comments and like lists. Most calls run
 * asynchronously through Volley, but postComment uses a blocking HttpRequest and returns the
 * parsed data itself. like updates the passed Plaza.Item in place from the server reply and then
 * posts a like or unlike event on MyBus carrying that same item. The other methods report through
 * the caller's ResponseCallback, or in postComment through the return value.
 */
package com.peldenor.dongnaemon.android.controller;

import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.VolleyError;
import com.peldenor.dongnaemon.android.Global;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.event.PlazaItemLikeEvent;
import com.peldenor.dongnaemon.android.event.PlazaItemUnlikeEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Plaza;
import com.peldenor.dongnaemon.android.model.User;
import com.github.kevinsawicki.http.HttpRequest;
import com.peldenor.util.NetworkUtils;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.volley.GetRequest;
import com.peldenor.util.volley.MyVolley;
import com.peldenor.util.volley.PostRequest;
import com.peldenor.util.volley.ResponseCallback;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PlazaController {

    /**
     * Sends the device locale string from Locale.getDefault().toString(), such as "ko_KR",
     * together with the date and user_id as given, with no connectivity check. The wrapper
     * forwards each outcome to callback without a null check, so a callback is required.
     */
    public static void loadLobby(int user_id, String date, final ResponseCallback callback) {
        String locale = Locale.getDefault().toString();
        GetRequest gr = new GetRequest.Builder()
                .url("http://203.0.113.10:31000/plaza/lobby")
                .add("locale", locale)
                .add("date", date)
                .add("user_id", user_id)
                .callback(new ResponseCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onFail(String msg, int code) {
                        callback.onFail(msg, code);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        callback.onError(error);
                    }
                })
                .generate();
        MyVolley.add(gr);
    }

    /**
     * Same shape as loadLobby for a single item: the locale, the caller's user_id and item.getId()
     * are sent, and each result is forwarded to the required callback.
     */
    public static void getItem(int user_id, Plaza.Item item, final ResponseCallback callback) {
        String locale = Locale.getDefault().toString();
        GetRequest gr = new GetRequest.Builder()
                .url("http://203.0.113.10:31000/plaza/get_item")
                .add("locale", locale)
                .add("user_id", user_id)
                .add("item_id", item.getId())
                .callback(new ResponseCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onFail(String msg, int code) {
                        callback.onFail(msg, code);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        callback.onError(error);
                    }
                })
                .generate();
        MyVolley.add(gr);
    }

    /**
     * tryLike picks the endpoint: true likes and false unlikes, and both send user_id, plaza_id
     * and item_id. There is no result callback, so callers learn the outcome only through the bus
     * events or the failure dialog.
     */
    public static void like(final Plaza.Item item, final boolean tryLike) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            User user = Auth.getUser();
            String url = "http://203.0.113.10:31000/plaza/like";
            if (!tryLike) {
                url = "http://203.0.113.10:31000/plaza/unlike";
            }
            PostRequest request = new PostRequest(url, new ResponseCallback() {
                @Override
                public void onSuccess(Object data) {
                    JSONObject o = (JSONObject) data;
                    // The item's count and liked flag are overwritten from the reply before the
                    // event is posted, so subscribers holding the same item reference see the new
                    // values. Missing fields become 0 and false.
                    boolean is_liked = o.optBoolean("is_liked");
                    int cnt_like = o.optInt("cnt_like");
                    item.setCntLike(cnt_like);
                    item.setLiked(is_liked);

                    if (tryLike) {
                        MyBus.post(new PlazaItemLikeEvent(item));
                    } else {
                        MyBus.post(new PlazaItemUnlikeEvent(item));
                    }
                }

                @Override
                public void onFail(String msg, int code) {
                    // A server failure is shown as an alert built on the application context from
                    // Global, not on an activity context.
                    MDialog.alert(Global.getContext(), msg);
                }

                // A Volley error leaves item unchanged and posts no event.
                @Override
                public void onError(VolleyError error) {

                }
            });
            request.addParam("user_id", user.getId());
            request.addParam("plaza_id", item.getPlazaId());
            request.addParam("item_id", item.getId());
            MyVolley.getRequestQueue().add(request);
        } else {
            MDialog.alert(Global.getContext(), Global.getContext().getResources().getString(R.string.error_no_network));
        }
    }

    public static void like(final Plaza.Item item) {
        like(item, true);
    }

    public static void unlike(final Plaza.Item item) {
        like(item, false);
    }

    /**
     * Blocking comment post: request.body() performs the HTTP call and reads the whole reply on
     * the calling thread, so this must run off Android's main thread. It returns the reply's data
     * object only when type is "ok" in any letter case and data is non-empty. No network, no
     * signed-in user after Auth.load(), any other reply, or a JSON or HTTP exception all return
     * null.
     */
    public static JSONObject postComment(Plaza.Item item, int user_id, String commentBody) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            Auth.load();
            User user = Auth.getUser();
            if (user != null) {
                try {
                    HttpRequest request = HttpRequest.post("http://203.0.113.10:31000/plaza/comment/post");
                    // The user_id part comes from the caller, not from the user just loaded from
                    // Auth, which is only checked for null.
                    request.part("user_id", user_id);
                    request.part("item_id", item.getId());
                    request.part("comment_body", commentBody);
                    request.part("latitude", Global.getLatitude());
                    request.part("longitude", Global.getLongitude());
                    String response = request.body();
                    JSONObject responseObj = new JSONObject(response);
                    // getString throws JSONException when type is absent, and the catch below
                    // turns that into a null return. getJSONObject behaves the same way for a
                    // missing data field.
                    if (responseObj != null && responseObj.getString("type").equalsIgnoreCase("ok")) {
                        JSONObject jsonObject = responseObj.getJSONObject("data");
                        if (jsonObject != null && jsonObject.length() > 0) {
                            return jsonObject;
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
     * Like the moim version this confirms first, but the caller's callback is handed straight to
     * the request. No event is posted and the item's counts are not changed here.
     */
    public static void deleteComment(Context context, final Plaza.Item item, final int comment_id, final ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            final User user = Auth.getUser();
            String msg = Global.getContext().getResources().getString(R.string.msg_confirm_delete);
            MDialog.confirm(context, msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PostRequest request = new PostRequest("http://203.0.113.10:31000/plaza/comment/delete", callback);
                    request.addParam("user_id", user.getId());
                    request.addParam("item_id", item.getId());
                    request.addParam("comment_id", comment_id);
                    MyVolley.add(request);
                }
            }, null);
        } else {
            String msg = Global.getContext().getResources().getString(R.string.error_no_network);
            callback.onFail(msg, 9999);
        }
    }

    /**
     * Loads item comments with last_id forwarded unchanged. user_id comes from Auth, so a
     * signed-in user is expected when online.
     */
    public static void loadComment(int item_id, int last_id, ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            User user = Auth.getUser();
            GetRequest request = new GetRequest.Builder()
                    .url("http://203.0.113.10:31000/plaza/comment/list")
                    .add("user_id", user.getId())
                    .add("item_id", item_id)
                    .add("last_id", last_id)
                    .callback(callback)
                    .generate();
            MyVolley.add(request);
        } else {
            String msg = Global.getContext().getResources().getString(R.string.error_no_network);
            callback.onFail(msg, 9999);
        }
    }

    /**
     * The simple flag picks method "simple" or "all", and no user_id is sent.
     */
    public static void getLikeList(Plaza.Item item, boolean simple, ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            GetRequest gr = new GetRequest.Builder()
                    .url("http://203.0.113.10:31000/plaza/like_list")
                    .add("item_id", item.getId())
                    .add("method", simple?"simple":"all")
                    .callback(callback)
                    .generate();
            MyVolley.add(gr);
        } else {
            String msg = Global.getContext().getResources().getString(R.string.error_no_network);
            callback.onFail(msg, 9999);
        }
    }
}

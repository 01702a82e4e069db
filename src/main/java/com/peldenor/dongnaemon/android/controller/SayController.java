/*
 * Client for the say endpoints of the API server: posting, listing, fetching, liking, deleting,
 * editing and commenting. Two styles are mixed: post, updateLobby, loadList, get and postComment
 * call HttpRequest synchronously and return the parsed result, so they block the calling thread,
 * while like, unlike, delete, deleteComment, edit, getLikeList and loadComment queue Volley
 * requests through MyVolley and answer through a ResponseCallback. Replies are JSON objects whose
 * "type" is compared case-insensitively with "ok" and whose payload sits under "data". Like and
 * unlike results are also posted on MyBus as SayLikedEvent or SayUnlikedEvent carrying the new
 * like count.
 */
package com.peldenor.dongnaemon.android.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.github.kevinsawicki.http.HttpRequest;
import com.peldenor.dongnaemon.android.Global;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.event.SayLikedEvent;
import com.peldenor.dongnaemon.android.event.SayUnlikedEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Say;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.NetworkUtils;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.volley.GetRequest;
import com.peldenor.util.volley.MyVolley;
import com.peldenor.util.volley.PostRequest;
import com.peldenor.util.volley.ResponseCallback;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SayController {
    /**
     * Base URL of every endpoint here; paths such as "/say/post" are appended directly, so it has
     * no trailing slash.
     */
    private static final String API_SERVER = "http://203.0.113.10:31000";

    /**
     * Posts with itemId 0, which the three-argument form treats as no item because it only sends
     * item_id when itemId is positive.
     */
    public static boolean post(String body, File file) {
        return post(body, file, 0);
    }

    /**
     * Posts a say with an optional image; itemId is the item it is posted through (0 = none).
     * True only when the server took it.
     */
    public static boolean post(String body, File file, int itemId) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            // Auth is loaded before the user is read; with no logged-in user nothing is sent and
            // false is returned.
            Auth.load();
            User user = Auth.getUser();
            if (user != null) {
                try {
                    HttpRequest request = HttpRequest.post(API_SERVER + "/say/post");
                    request.part("email", user.getEmail());
                    request.part("sess", user.getSess());
                    request.part("say_body", body);
                    if (file != null) {
                        // The image goes out as a multipart part whose file name is the file's
                        // absolute path.
                        request.part("say_image", file.getAbsolutePath(), file);
                    }
                    if (itemId > 0) {
                        request.part("item_id", itemId);
                    }
                    // body() waits for the whole response; a "type" other than "ok" gives false,
                    // and a reply without "type" throws JSONException, which is caught below and
                    // also ends in false.
                    return new JSONObject(request.body()).getString("type").equalsIgnoreCase("ok");
                } catch (JSONException | HttpRequest.HttpRequestException e) {
                    // Network and parse failures are only logged, so the caller sees them as the
                    // same false as a refusal.
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Loads lobby says near the location held by Global, paging by last_id; user_id is added only
     * when logged in, and the result follows getList's null rules.
     */
    public static JSONArray updateLobby(int last_id) {
        String url = API_SERVER + "/say/lobby?last_id=" + last_id
                + "&latitude=" + Global.getLatitude() + "&longitude=" + Global.getLongitude();
        if (Auth.isLogin()) {
            url += "&user_id=" + Auth.getUser().getId();
        }
        return getList(url);
    }

    /**
     * Loads one user's says after last_id; the viewer's email is encoded with Uri.encode so
     * characters such as '+' or '&' do not break the query string.
     */
    public static JSONArray loadList(int user_id, int last_id) {
        String url = API_SERVER + "/say/list?user_id=" + user_id + "&last_id=" + last_id;
        if (Auth.isLogin()) {
            url += "&email=" + Uri.encode(Auth.getUser().getEmail());
        }
        return getList(url);
    }

    // Blocking GET of a list; null when there is nothing.
    private static JSONArray getList(String url) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            try {
                String response = HttpRequest.get(url).body();
                JSONArray array = new JSONObject(response).getJSONArray("data");
                // An empty "data" array becomes null, so callers cannot tell a finished list from
                // an offline or failed request.
                if (array.length() > 0) {
                    return array;
                }
            } catch (JSONException | HttpRequest.HttpRequestException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Blocking fetch of one say; user_id is 0 when nobody is logged in, and null comes back when
     * offline, on error or when "type" is not "ok".
     */
    public static Say get(int say_id) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            int user_id = Auth.isLogin() ? Auth.getUser().getId() : 0;
            try {
                String response = HttpRequest.get(API_SERVER + "/say/get?say_id=" + say_id + "&user_id=" + user_id).body();
                JSONObject json = new JSONObject(response);
                if (json.getString("type").equalsIgnoreCase("ok")) {
                    return new Say(json.getJSONObject("data"));
                }
            } catch (JSONException | HttpRequest.HttpRequestException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void like(int say_id, ResponseCallback callback) {
        like(say_id, true, callback);
    }

    public static void unlike(int say_id, ResponseCallback callback) {
        like(say_id, false, callback);
    }

    /**
     * Shared by like and unlike: tryLike picks both the endpoint and which bus event is posted.
     */
    private static void like(final int say_id, final boolean tryLike, final ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            String url = API_SERVER + (tryLike ? "/say/like" : "/say/unlike");
            PostRequest request = new PostRequest(url, new ResponseCallback() {
                @Override
                public void onSuccess(Object data) {
                    // optInt yields 0 when the reply has no cnt_like, so the event then carries a
                    // count of 0.
                    int cnt_like = ((JSONObject) data).optInt("cnt_like");
                    if (tryLike) {
                        // The bus event is posted before the caller's callback runs, so
                        // subscribers receive the new count first.
                        MyBus.post(new SayLikedEvent(say_id, cnt_like));
                    } else {
                        MyBus.post(new SayUnlikedEvent(say_id, cnt_like));
                    }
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
            });
            // Auth.getUser() is used without a login check, so this needs a logged-in user.
            request.addParam("user_id", Auth.getUser().getId());
            request.addParam("say_id", say_id);
            MyVolley.add(request);
        } else {
            String msg = Global.getContext().getResources().getString(R.string.error_no_network);
            // Offline, onFail runs at once on the calling thread with the no-network text and code
            // 9999, the same code confirmAndPost and StoreController.purchase use.
            callback.onFail(msg, 9999);
        }
    }

    public static void delete(Context context, int say_id, ResponseCallback callback) {
        confirmAndPost(context, "/say/delete", "say_id", say_id, callback);
    }

    public static void deleteComment(Context context, int comment_id, ResponseCallback callback) {
        confirmAndPost(context, "/say/comment/delete", "comment_id", comment_id, callback);
    }

    // Asks for confirmation, then posts user_id and the given id, as PlazaController.deleteComment.
    private static void confirmAndPost(Context context, final String path, final String key, final int id,
                                       final ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            // The user is read when the dialog opens, not when it is confirmed, and must not be
            // null at that point.
            final User user = Auth.getUser();
            String msg = Global.getContext().getResources().getString(R.string.msg_confirm_delete);
            MDialog.confirm(context, msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The request is built only in the confirm listener, so if the user declines
                    // nothing is sent and callback is never called; connectivity was checked
                    // before the dialog opened, not at confirmation.
                    PostRequest request = new PostRequest(API_SERVER + path, callback);
                    request.addParam("user_id", user.getId());
                    request.addParam(key, id);
                    MyVolley.add(request);
                }
            }, null);
        } else {
            String msg = Global.getContext().getResources().getString(R.string.error_no_network);
            callback.onFail(msg, 9999);
        }
    }

    /**
     * Posts user_id and say_id to /say/edit; the outcome reaches the caller only through callback.
     */
    public static void edit(Context context, int say_id, ResponseCallback callback) {
        PostRequest request = new PostRequest(API_SERVER + "/say/edit", callback);
        request.addParam("user_id", Auth.getUser().getId());
        request.addParam("say_id", say_id);
        MyVolley.add(request);
    }

    /**
     * simple sends method=simple, otherwise method=all.
     */
    public static void getLikeList(int say_id, boolean simple, ResponseCallback callback) {
        GetRequest request = new GetRequest.Builder()
                .url(API_SERVER + "/say/like_list")
                .add("say_id", say_id)
                .add("method", simple ? "simple" : "all")
                .callback(callback)
                .generate();
        MyVolley.add(request);
    }

    /**
     * Posts a comment and returns it, or null on failure.
     */
    public static JSONObject postComment(int say_id, int user_id, String commentBody) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            try {
                HttpRequest request = HttpRequest.post(API_SERVER + "/say/comment/post");
                request.part("user_id", user_id);
                request.part("say_id", say_id);
                request.part("comment_body", commentBody);
                request.part("latitude", Global.getLatitude());
                request.part("longitude", Global.getLongitude());
                JSONObject json = new JSONObject(request.body());
                if (json.getString("type").equalsIgnoreCase("ok")) {
                    return json.getJSONObject("data");
                }
            } catch (JSONException | HttpRequest.HttpRequestException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Lists a say's comments after last_id, adding user_id only when logged in.
     */
    public static void loadComment(int say_id, int last_id, ResponseCallback callback) {
        GetRequest.Builder builder = new GetRequest.Builder()
                .url(API_SERVER + "/say/comment/list")
                .add("say_id", say_id)
                .add("last_id", last_id)
                .callback(callback);
        if (Auth.isLogin()) {
            builder.add("user_id", Auth.getUser().getId());
        }
        MyVolley.add(builder.generate());
    }
}

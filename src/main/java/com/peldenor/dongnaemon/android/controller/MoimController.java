/*
 * Static helpers that send moim requests to the backend through the shared Volley queue in
 * MyVolley and report results to a caller's ResponseCallback. Read methods hand the caller's
 * callback straight to the request. The state-changing calls (attend, leave, comment post and
 * delete, write, delete) wrap it instead: on success they first post a matching event on MyBus so
 * bus subscribers learn of the change, then forward to the caller. They forward failures and
 * errors only when the callback is non-null. Several methods check connectivity first and reply
 * through onFail with code 9999 when offline.
 */
package com.peldenor.dongnaemon.android.controller;

import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.VolleyError;
import com.peldenor.dongnaemon.android.Global;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.event.MoimAttendedEvent;
import com.peldenor.dongnaemon.android.event.MoimCommentDeletedEvent;
import com.peldenor.dongnaemon.android.event.MoimCommentPostedEvent;
import com.peldenor.dongnaemon.android.event.MoimCreatedEvent;
import com.peldenor.dongnaemon.android.event.MoimDeletedEvent;
import com.peldenor.dongnaemon.android.event.MoimLeavedEvent;
import com.peldenor.dongnaemon.android.event.MoimUpdatedEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Moim;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.NetworkUtils;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.volley.GetRequest;
import com.peldenor.util.volley.MyVolley;
import com.peldenor.util.volley.PostRequest;
import com.peldenor.util.volley.ResponseCallback;

import org.json.JSONObject;

public class MoimController {
    private static final String TAG = "MoimController";

    /**
     * Sends the featured-list request with no connectivity check, so there is no early code 9999
     * reply when the device is offline.
     */
    public static void loadFeaturedList(ResponseCallback callback) {
        GetRequest.Builder builder = new GetRequest.Builder();
        builder.url("http://203.0.113.10:31000/moim/featured");
        // user_id is attached only for a signed-in user, so the same request still goes out when
        // nobody is signed in.
        if (Auth.isLogin()) {
            builder.add("user_id", Auth.getUser().getId());
        }
        builder.callback(callback);
        MyVolley.add(builder.generate());
    }

    /**
     * Lobby list request for one page. The page is forwarded unchanged, and like loadFeaturedList
     * it skips the connectivity check and adds user_id only when signed in.
     */
    public static void loadList(int page, ResponseCallback callback) {
        GetRequest.Builder builder = new GetRequest.Builder();
        builder.url("http://203.0.113.10:31000/moim/lobby");
        builder.add("page", page);
        if (Auth.isLogin()) {
            builder.add("user_id", Auth.getUser().getId());
        }
        builder.callback(callback);
        MyVolley.add(builder.generate());
    }

    /**
     * Fetches one moim by id. It attaches user_id only for a signed-in user and sends without a
     * connectivity check.
     */
    public static void loadItem(final int moim_id, ResponseCallback callback) {
        GetRequest.Builder builder = new GetRequest.Builder();
        builder.url("http://203.0.113.10:31000/moim/get");
        builder.add("moim_id", moim_id);
        if (Auth.isLogin()) {
            builder.add("user_id", Auth.getUser().getId());
        }
        builder.callback(callback);
        MyVolley.add(builder.generate());
    }

    /**
     * Get attendee list
     * @param id: moim id
     * @param simple: true - show simple result
     *                false - show all result
     * @param callback
     */
    public static void getAttendeeList(final int id, final boolean simple, final ResponseCallback callback) {
        // When offline the request is never built, and the callback gets onFail with the
        // no-network string and code 9999 synchronously on the calling thread.
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            GetRequest gr = new GetRequest.Builder()
                    .url("http://203.0.113.10:31000/moim/attendee")
                    .add("moim_id", id)
                    .add("method", simple?"simple":"all")
                    .callback(callback)
                    .generate();
            MyVolley.add(gr);
        } else {
            String msg = Global.getContext().getResources().getString(R.string.error_no_network);
            callback.onFail(msg, 9999);
        }
    }

    /**
     * Auth.getUser() is dereferenced for user_id, so this expects a signed-in user whenever the
     * device is online.
     */
    public static void attend(final int moim_id, final ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            User user = Auth.getUser();
            PostRequest request = new PostRequest("http://203.0.113.10:31000/moim/attend", new ResponseCallback() {
                @Override
                public void onSuccess(Object data) {
                    // The cast assumes the success payload is a JSONObject, and optInt gives 0
                    // when cnt_attendee is absent or not numeric. For example, a reply of
                    // {"cnt_attendee": 5} posts MoimAttendedEvent(moim_id, 5).
                    int cnt_attendee = ((JSONObject)data).optInt("cnt_attendee");
                    // The bus event is posted before the caller's onSuccess runs, so subscribers
                    // see the new count first.
                    MyBus.post(new MoimAttendedEvent(moim_id, cnt_attendee));
                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                }

                @Override
                public void onFail(String msg, int code) {
                    if (callback != null) {
                        callback.onFail(msg, code);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            });
            request.addParam("user_id", user.getId());
            request.addParam("moim_id", moim_id);
            MyVolley.add(request);
        } else {
            String msg = Global.getContext().getResources().getString(R.string.error_no_network);
            callback.onFail(msg, 9999);
        }
    }

    /**
     * Mirrors attend against the leave endpoint with the same parameters and wrapper. Success
     * posts MoimLeavedEvent with the returned cnt_attendee, and the request goes straight onto
     * MyVolley.getRequestQueue().
     */
    public static void leave(final int moim_id, final ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            User user = Auth.getUser();
            PostRequest request = new PostRequest("http://203.0.113.10:31000/moim/leave", new ResponseCallback() {
                @Override
                public void onSuccess(Object data) {
                    int cnt_attendee = ((JSONObject) data).optInt("cnt_attendee");
                    MyBus.post(new MoimLeavedEvent(moim_id, cnt_attendee));
                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                }

                @Override
                public void onFail(String msg, int code) {
                    if (callback != null) {
                        callback.onFail(msg, code);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            });
            request.addParam("user_id", user.getId());
            request.addParam("moim_id", moim_id);
            MyVolley.getRequestQueue().add(request);
        } else {
            String msg = Global.getContext().getResources().getString(R.string.error_no_network);
            callback.onFail(msg, 9999);
        }
    }

    /**
     * Posts a comment with no connectivity check and no Auth lookup. user_id comes from the
     * caller, and latitude and longitude are read from Global when the request is built.
     */
    public static void postComment(final int moim_id, int user_id, String commentBody, final ResponseCallback callback) {
        PostRequest request = new PostRequest("http://203.0.113.10:31000/moim/comment/post", new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                // A missing cnt_comment defaults to 0 explicitly, and the count goes out in
                // MoimCommentPostedEvent before the caller hears of success.
                int cnt_comment = ((JSONObject)data).optInt("cnt_comment", 0);
                MyBus.post(new MoimCommentPostedEvent(moim_id, cnt_comment));
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onFail(String msg, int code) {
                if (callback != null) {
                    callback.onFail(msg, code);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        request.addParam("user_id", user_id);
        request.addParam("moim_id", moim_id);
        request.addParam("comment_body", commentBody);
        request.addParam("latitude", Global.getLatitude());
        request.addParam("longitude", Global.getLongitude());
        MyVolley.add(request);
    }

    /**
     * Asks for confirmation before deleting. The connectivity check and the Auth user lookup
     * happen when this method is called, not when the user taps confirm, so the captured user is
     * whoever was signed in at call time.
     */
    public static void deleteComment(Context context, final int moim_id, final int comment_id, final ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            final User user = Auth.getUser();
            String msg = Global.getContext().getResources().getString(R.string.msg_confirm_delete);
            // Only the positive button sends anything. With a null negative listener, cancelling
            // does nothing and the caller's callback is never called.
            MDialog.confirm(context, msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PostRequest request = new PostRequest("http://203.0.113.10:31000/moim/comment/delete", new ResponseCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            // Same pattern as postComment: the count defaults to 0, and
                            // MoimCommentDeletedEvent goes out before the caller's onSuccess.
                            int cnt_comment = ((JSONObject)data).optInt("cnt_comment", 0);
                            MyBus.post(new MoimCommentDeletedEvent(moim_id, cnt_comment));
                            if (callback != null) {
                                callback.onSuccess(data);
                            }
                        }

                        @Override
                        public void onFail(String msg, int code) {
                            if (callback != null) {
                                callback.onFail(msg, code);
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            if (callback != null) {
                                callback.onError(error);
                            }
                        }
                    });
                    request.addParam("user_id", user.getId());
                    request.addParam("moim_id", moim_id);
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
     * Loads comments for moim_id with last_id forwarded exactly as given. user_id comes from Auth,
     * so a signed-in user is expected when online.
     */
    public static void loadComment(int moim_id, int last_id, ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            User user = Auth.getUser();
            GetRequest request = new GetRequest.Builder()
                    .url("http://203.0.113.10:31000/moim/comment/list")
                    .add("user_id", user.getId())
                    .add("moim_id", moim_id)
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
     * Creates or updates a moim from the fields of moim. A positive moimId chooses the update
     * endpoint with the id in its path, while zero or negative creates. For example, moimId 42
     * posts to the update path for 42 and announces MoimUpdatedEvent(42, moim), while moimId 0
     * posts to write and announces MoimCreatedEvent(moim).
     */
    public static void write(final int moimId, final Moim moim, final ResponseCallback callback) {
        User user = Auth.getUser();
        String url = "http://203.0.113.10:31000/moim/write";
        if (moimId > 0) {
            url = "http://203.0.113.10:31000/moim/" + moimId + "/update";
        }
        PostRequest request = new PostRequest(url, new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {

                    // The events carry the moim object the caller passed in, not anything parsed
                    // from the response, so subscribers receive the values that were sent.
                    if (moimId > 0) {
                        MyBus.post(new MoimUpdatedEvent(moimId, moim));
                    } else {
                        MyBus.post(new MoimCreatedEvent(moim));
                    }
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onFail(String msg, int code) {
                if (callback != null) {
                    callback.onFail(msg, code);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        // id is sent on both paths, so a create still sends moimId (for example 0) as id. Every
        // field is read from moim at this point, when the request is built.
        request
                .addParam("id", moimId)
                .addParam("user_id", user.getId())
                .addParam("title", moim.getTitle())
                .addParam("content", moim.getContent())
                .addParam("latitude", moim.getLatitude())
                .addParam("longitude", moim.getLongitude())
                .addParam("address", moim.getAddress())
                .addParam("meet_at", moim.getMeetAt())
                .addParam("price_orig", moim.getPriceOrig())
                .addParam("price_discount", moim.getPriceDiscount())
                .addParam("max_attendee", moim.getMaxAttendee())
                .addParam("img_1", moim.getImg1())
                .addParam("img_2", moim.getImg2())
                .addParam("img_3", moim.getImg3())
                .addParam("img_4", moim.getImg4())
                .addParam("img_5", moim.getImg5())
                .addParam("store_id", moim.getStoreId())
                .addParam("item_id", moim.getItemId());
        MyVolley.add(request);
    }

    /**
     * Deletes a moim only when userId equals the signed-in user's id. This is checked on the
     * client before any request is made.
     */
    public static void deleteMoim(final int moimId, final int userId, final ResponseCallback callback) {
        User user = Auth.getUser();
        String url = "http://203.0.113.10:31000/moim/delete";
        if (user.getId() == userId) {
            PostRequest request = new PostRequest(url, new ResponseCallback() {
                @Override
                public void onSuccess(Object data) {
                    // Success posts MoimDeletedEvent carrying only the id before forwarding to the
                    // caller.
                    MyBus.post(new MoimDeletedEvent(moimId));
                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                }

                @Override
                public void onFail(String msg, int code) {
                    if (callback != null) {
                        callback.onFail(msg, code);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            });
            request
                    .addParam("id", moimId)
                    .addParam("user_id", user.getId());
            MyVolley.add(request);
        } else {
            // On a mismatch no request is sent, and a non-null callback gets onFail with
            // "error_invalid_credential" and code 10 right away.
            if (callback != null) {
                callback.onFail("error_invalid_credential", 10);
            }
        }
    }
}

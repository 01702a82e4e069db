/*
 * Drives the messaging endpoints: checking, opening and closing topics, listing topics and
 * messages, sending messages, marking them read, and posting a say entry with an optional image.
 * Most methods block on the calling thread with HttpRequest and return a JSONArray, a boolean or a
 * Bundle. setRead and closeTopic queue Volley requests instead. Methods that need credentials
 * reload the stored user through Auth first, and the list methods return null instead of an empty
 * array.
 */
package com.peldenor.dongnaemon.android.controller;

import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.peldenor.dongnaemon.android.Global;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.github.kevinsawicki.http.HttpRequest;
import com.peldenor.util.Logger;
import com.peldenor.util.NetworkUtils;
import com.peldenor.util.volley.ErrorListener;
import com.peldenor.util.volley.JSONRequest;
import com.peldenor.util.volley.MyVolley;
import com.peldenor.util.volley.PostRequest;
import com.peldenor.util.volley.ResponseCallback;
import com.peldenor.util.volley.SuccessListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageController {
    // 쿼리 파라미터 값 인코딩
    private static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * 주제 열기
     * @param topic     주제
     * @param sender_id 보내는 사람 id
     * @param receiver_id 받는 사람 id
     */
    public static void openTopic(String topic, int sender_id, int receiver_id) {
        // Blocks the calling thread and sends the values as multipart parts. JSON and network
        // failures are printed and swallowed, so the caller gets no result.
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            try {
                HttpRequest request = HttpRequest.post("http://203.0.113.10:31000/msg/topic/open");
                request.part("topic",topic);
                request.part("sender_id", sender_id);
                request.part("receiver_id", receiver_id);
                String response = request.body();
                JSONObject responseObj = new JSONObject(response);
                if (responseObj != null) {
                    responseObj.getString("type").equalsIgnoreCase("ok");
                }
            } catch (JSONException | HttpRequest.HttpRequestException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 대화방 사용 가능한 사람인지 체크
     * @param sender_id 보내는 사람 id
     * @param receiver_id 받는 사람 id
     * @return 가능하면 참, 불가능하면 거짓
     */
    public static boolean canOpenTopic(int sender_id, int receiver_id) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            try {
                HttpRequest request = HttpRequest.post("http://203.0.113.10:31000/msg/topic/check");
                request.part("sender_id", sender_id);
                request.part("receiver_id", receiver_id);
                String response = request.body();
                JSONObject responseObj = new JSONObject(response);
                if (responseObj != null) {
                    if (responseObj.getString("type").equalsIgnoreCase("ok")) {
                        return true;
                    }
                }
            } catch (JSONException | HttpRequest.HttpRequestException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 대화 목록 업데이트
     * @return          업데이트한 메시지 목록
     */
    public static JSONArray updateList() {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            // isLogin is checked before Auth.load, so it reflects the in-memory flag; the stored
            // user is then reloaded to get the email.
            if (!Auth.isLogin())
                return null;
            Auth.load();
            User user = Auth.getUser();
            if (user == null)
                return null;
            String email = user.getEmail();
            try {
                String response = HttpRequest.get("http://203.0.113.10:31000/msg/topic/list" + "?email="+encode(email))
                        .body();
                if (response != null) {
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        JSONArray jsonArray = responseObj.getJSONArray("data");
                        // An empty array is turned into null, matching the failure returns.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            return jsonArray;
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
     * Returns an empty bundle when offline or with no stored user. After a parsed reply, "success"
     * is true only for type "ok". The optional file is sent as the "say_image" part.
     */
    public static Bundle post(String body, File file) {
        Bundle result = new Bundle();
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            Auth.load();
            User user = Auth.getUser();
            if (user != null) {
                try {
                    String email = user.getEmail();
                    String sess = user.getSess();
                    HttpRequest request = HttpRequest.post("http://203.0.113.10:31000/say/post");
                    request.part("email",email);
                    request.part("sess",sess);
                    request.part("say_body", body);
                    if (file != null) {
                        // The file's absolute path is given as the part's file name.
                        request.part("say_image", file.getAbsolutePath(), file);
                    }
                    String response = request.body();
                    JSONObject responseObj = new JSONObject(response);
                    if (responseObj != null) {
                        result.putBoolean("success", responseObj.getString("type").equalsIgnoreCase("ok"));
                    }
                } catch (JSONException e) {
                    result.putBoolean("error", false);
                    result.putString("message", "데이터 파싱 오류");
                } catch (HttpRequest.HttpRequestException e) {
                    result.putBoolean("error", false);
                    result.putString("message", "네트워크 연결 오류");
                }
            }
        }
        return result;
    }

    /**
     * 메시지 보내기
     * @param topic         주제
     * @param sender_id     보내는 사람 id
     * @param receiver_id   받는 사람 id
     * @param message       메시지
     * @param code          메시지 코드
     * @return              결과 (보냈으면 "success" 가 참, 아니면 "message" 에 이유)
     */
    public static Bundle sendMessage(String topic, int sender_id, int receiver_id, String message, String code) {
        // The stored user is reloaded before connectivity is checked, and a missing user or
        // connection leaves the bundle empty.
        Auth.load();
        Bundle result = new Bundle();
        NetworkUtils n = new NetworkUtils();
        User user = Auth.getUser();
        if (n.isConnected(Global.getContext()) && user!=null) {
            try {
                String email = user.getEmail();
                String sess = user.getSess();
                HttpRequest request = HttpRequest.post("http://203.0.113.10:31000/msg/send");
                request.part("email", email);
                request.part("sess", sess);
                request.part("topic", topic);
                request.part("sender_id", sender_id);
                request.part("receiver_id", receiver_id);
                request.part("message", message);
                // code is sent as one more multipart field after the message text.
                request.part("code", code);

                String response = request.body();
                JSONObject responseObj = new JSONObject(response);
                if (responseObj != null) {
                    result.putBoolean("success", responseObj.getString("type").equalsIgnoreCase("ok"));
                }
            } catch (JSONException e) {
                result.putBoolean("error", false);
                result.putString("message", "데이터 파싱 오류");
            } catch (HttpRequest.HttpRequestException e) {
                result.putBoolean("error", false);
                result.putString("message", "네트워크 연결 오류");
            }
        }
        return result;
    }

    /**
     * 메시지 목록 불러오기
     * @param sender_id     보내는 사람 id
     * @param receiver_id   받는 사람 id
     * @param last_id       마지막으로 불러온 메시지 id
     * @return          불러온 메시지 목록
     */
    public static JSONArray loadMessages(int sender_id, int receiver_id, int last_id) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            if (!Auth.isLogin())
                return null;
            Auth.load();
            User user = Auth.getUser();
            if (user == null)
                return null;
            try {
                // The ids and last_id are ints appended directly, so they need no encoding.
                // last_id tells the server where the previous page ended.
                String response = HttpRequest.get("http://203.0.113.10:31000/msg/list" + "?sender_id="+sender_id+"&receiver_id="+receiver_id+"&last_id="+last_id)
                        .body();
                if (response != null) {
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        JSONArray jsonArray = responseObj.getJSONArray("data");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            return jsonArray;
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
     * Queued with a null callback, so the server's answer is not reported. Nothing is sent while
     * offline.
     */
    public static void setRead(String topic, int sender_id, int receiver_id, String code) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            PostRequest pr = new PostRequest("http://203.0.113.10:31000/msg/read", null);
            pr.addParam("topic", topic);
            pr.addParam("sender_id", sender_id);
            pr.addParam("receiver_id", receiver_id);
            pr.addParam("code", code);
            MyVolley.add(pr);
        }
    }

    /**
     * Unlike the other methods, there is no connectivity check. Success reaches successListener as
     * true, and both fail and error paths pass a message string to errorListener. Either listener
     * may be null.
     */
    public static void closeTopic(String topic, int user_id, final SuccessListener<Boolean> successListener, final ErrorListener errorListener) {
        JSONRequest request = new JSONRequest(Request.Method.POST, "http://203.0.113.10:31000/msg/topic/close", new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                Logger.d("response");
                if (successListener != null) {
                    successListener.onResponse(true);
                }
            }

            @Override
            public void onFail(String msg, int code) {
                Logger.d("error : " + msg);
                if (errorListener != null) {
                    errorListener.onErrorResponse(msg);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // getMessage can return null for a VolleyError, and that null is passed on
                // unchanged.
                Logger.d("error : " + error.getMessage());
                if (errorListener != null) {
                    errorListener.onErrorResponse(error.getMessage());
                }
            }
        });
        request.addParam("topic", topic);
        request.addParam("user_id", user_id);
        MyVolley.add(request);
    }
}

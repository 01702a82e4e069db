/*
 * Runs the account lifecycle against the server: email check, sign-up, login, automatic login,
 * logout, leaving, location updates and Facebook linking, with the session state held in Auth.
 * login, autologin and updateLocation block on the calling thread with HttpRequest; login and
 * autologin report through a Bundle. The other methods queue Volley requests and answer through a
 * ResponseCallback. A successful login saves the user through Auth, calls
 * SettingController.loadFilter and posts LoginEvent on MyBus, while logout and failed automatic
 * logins post LogoutEvent, so bus listeners can follow session changes.
 */
package com.peldenor.dongnaemon.android.controller;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.peldenor.dongnaemon.android.Global;
import com.peldenor.dongnaemon.android.event.LoginEvent;
import com.peldenor.dongnaemon.android.event.LogoutEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.github.kevinsawicki.http.HttpRequest;
import com.peldenor.util.NetworkUtils;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.volley.GetRequest;
import com.peldenor.util.volley.MyVolley;
import com.peldenor.util.volley.PostRequest;
import com.peldenor.util.volley.ResponseCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthController {
    private static final String TAG = AuthController.class.getSimpleName() ;

    // 폼 파라미터 값 인코딩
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
     * There is no connectivity check here, so the outcome reaches the caller only through the
     * callback.
     */
    public static void checkEmail(String email, ResponseCallback callback) {
        PostRequest request = new PostRequest("http://203.0.113.10:31000/user/check_email", callback);
        request.addParam("email", email);
        MyVolley.add(request);
    }

    /**
     * Each field is read from the Bundle by key. getString gives null for a missing key and
     * getDouble gives 0.0, so absent coordinates are sent as 0.0.
     */
    public static void join(Bundle data, ResponseCallback callback) {
        PostRequest request = new PostRequest("http://203.0.113.10:31000/user/join", callback);
        request.addParam("email", data.getString("email"));
        request.addParam("password", data.getString("password"));
        request.addParam("password_confirm", data.getString("password_confirm"));
        request.addParam("nickname", data.getString("nickname"));
        request.addParam("dob", data.getString("dob"));
        request.addParam("sex", data.getString("sex"));
        request.addParam("town", data.getString("town"));
        request.addParam("latitude", data.getDouble("latitude"));
        request.addParam("longitude", data.getDouble("longitude"));
        request.addParam("address", data.getString("address"));
        request.addParam("locale", data.getString("locale"));

        MyVolley.add(request);
    }

    /**
     * Blocks on the calling thread. On an "ok" reply the bundle holds "success" true. Otherwise
     * "message" holds the server's msg or a local error text, and a server rejection also adds
     * "code". When offline, only the local message is set.
     */
    public static Bundle login(String email, String password) {
        Bundle result = new Bundle();
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            try {
                String response = HttpRequest.post("http://203.0.113.10:31000/user/login")
                        .send("email=" + encode(email) + "&password=" + encode(password) + "&cid=" + Global.getClientId() + "&did=" + Global.getDeviceId())
                        .body();
                JSONObject responseObj = new JSONObject(response);
                if (responseObj != null) {
                    // The type is compared case-insensitively, so "OK" also succeeds. A missing
                    // "type" or "data" key throws JSONException and ends in the parse-error
                    // branch.
                    if (responseObj.getString("type").equalsIgnoreCase("ok")) {
                        // The login flag and user are set before save so the saved state holds
                        // both. loadFilter and LoginEvent run afterwards, so listeners see the
                        // saved user.
                        Auth.setLogin(true);
                        Auth.setUser(responseObj.getJSONObject("data"));
                        Auth.save();
                        result.putBoolean("success", true);
                        SettingController.loadFilter(null);

                        // eventbus 처리
                        MyBus.post(new LoginEvent());
                    } else {
                        // A rejected login wipes any stored user, so an earlier session does not
                        // survive a failed attempt.
                        Auth.setLogin(false);
                        Auth.clearUser();
                        Auth.save();
                        // optInt yields 0 when the server sends no code.
                        result.putInt("code", responseObj.optInt("code"));
                        result.putBoolean("error", false);
                        result.putString("message", responseObj.getString("msg"));
                    }
                }
            } catch (JSONException e) {
                result.putBoolean("error", false);
                result.putString("message", "데이터 파싱 오류");
            } catch (HttpRequest.HttpRequestException e) {
                result.putBoolean("error", false);
                result.putString("message", "네트워크 연결 오류");
            }
        } else {
            result.putBoolean("error", false);
            result.putString("message", "네트워크 오류");
        }
        return result;
    }

    /**
     * Returns true only when a session existed and Auth reports logged out after clearing.
     * Otherwise it returns false and posts no event.
     */
    public static boolean logout() {
        boolean ret = false;
        if (Auth.isLogin()) {
            Auth.setLogin(false);
            Auth.clearUser();
            Auth.save();
            Auth.setUnusable();
            if (!Auth.isLogin()) {
                // eventbus 처리
                MyBus.post(new LogoutEvent());

                // Every default shared preference is cleared except "last_email", which is read
                // first and written back. commit writes synchronously before the method returns.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Global.getContext());
                String last_email = pref.getString("last_email", "");
                SharedPreferences.Editor e = pref.edit();
                e.clear();
                e.putString("last_email", last_email);
                e.commit();
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Reloads the stored user from Auth and retries its session with the saved email and session
     * token. When offline it returns an empty bundle and posts nothing. With no stored user it
     * posts LogoutEvent and still returns an empty bundle.
     */
    public static Bundle autologin() {
        Auth.load();
        Bundle result = new Bundle();
        User user = Auth.getUser();

        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            if (user!=null) {
                try {
                    String email = user.getEmail();
                    String sess = user.getSess();
                    String response = HttpRequest.post("http://203.0.113.10:31000/user/autologin")
                            .send("email=" + encode(email) + "&sess=" + encode(sess) + "&cid=" + Global.getClientId() + "&did=" + Global.getDeviceId())
                            .body();
                    JSONObject responseObj = new JSONObject(response);
                    if (responseObj != null) {
                        if (responseObj.getString("type").equalsIgnoreCase("ok")) {
                        	// The ok and rejected branches both call setUsable before changing the
                        	// login flag.
                        	Auth.setUsable();
                            Auth.setLogin(true);
                            Auth.setUser(responseObj.getJSONObject("data"));
                            Auth.save();
                            result.putBoolean("success", true);
                            SettingController.loadFilter(null);

                            // eventbus 처리
                            MyBus.post(new LoginEvent());
                        } else {
                            Auth.setUsable();
                            Auth.setLogin(false);
                            Auth.clearUser();
                            Auth.save();
                            // Unlike login, a rejection here puts no "code" into the result.
                            result.putBoolean("error", false);
                            result.putString("message", responseObj.getString("msg"));

                            // eventbus 처리
                            MyBus.post(new LogoutEvent());
                        }
                    }
                } catch (JSONException e) {
                    // Parse and network failures post LogoutEvent but leave the stored Auth state
                    // untouched, unlike the rejected branch above.
                    result.putBoolean("error", false);
                    result.putString("message", "데이터 파싱 오류");

                    // eventbus 처리
                    MyBus.post(new LogoutEvent());
                } catch(HttpRequest.HttpRequestException e){
                    result.putBoolean("error", false);
                    result.putString("message", "네트워크 연결 오류");

                    // eventbus 처리
                    MyBus.post(new LogoutEvent());
                }
            } else {
                // eventbus 처리
                MyBus.post(new LogoutEvent());
            }
        }
        return result;
    }

    /**
     * Blocks on the calling thread and reads the reply without inspecting it. HttpRequestException
     * is unchecked and is not caught here, so network failures reach the caller. location must be
     * non-null whenever a stored user exists and the device is online.
     */
    public static void updateLocation(Location location) {
        Auth.load();
        User user = Auth.getUser();

        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            if (user!=null) {
                String email = user.getEmail();
                String sess = user.getSess();
                HttpRequest.post("http://203.0.113.10:31000/user/location/update")
                        .send("email="+encode(email)+"&sess="+encode(sess)+"&latitude="+location.getLatitude()+"&longitude="+location.getLongitude())
                        .body();
            }
        }
    }

    /**
     * While offline nothing is queued and the callback is never called.
     */
    public static void getFirstLoginMessage(ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            GetRequest gr = new GetRequest.Builder()
                    .url("http://203.0.113.10:31000/app/first_login_message")
                    .callback(callback)
                    .generate();
            MyVolley.add(gr);
        }
    }

    /**
     * When offline or with no stored user, the callback gets onFail with code 9999 synchronously.
     * Otherwise the user id, the given password, the client id and the device id are posted
     * through Volley.
     */
    public static void leave(String password, ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            User u = Auth.getUser();
            if (u != null) {
                PostRequest pr = new PostRequest("http://203.0.113.10:31000/auth/leave", callback);
                pr.addParam("user_id", u.getId());
                pr.addParam("user_pw", password);
                pr.addParam("cid", Global.getClientId());
                pr.addParam("did", Global.getDeviceId());
                MyVolley.add(pr);
            } else {
                callback.onFail("로그인 되어있지 않습니다", 9999);
            }
        } else {
            callback.onFail("네트워크에 연결되어있지 않습니다", 9999);
        }
    }

    /**
     * Follows the same checks as leave: offline or logged out fails synchronously with code 9999,
     * and otherwise the stored user's id is sent with the Facebook id and token.
     */
    public static void connectFacebook(String facebookId, String facebookToken, ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            User u = Auth.getUser();
            if (u != null) {
                PostRequest pr = new PostRequest("http://203.0.113.10:31000/auth/facebook/connect", callback);
                pr.addParam("user_id", u.getId());
                pr.addParam("facebook_id", facebookId);
                pr.addParam("facebook_token", facebookToken);
                MyVolley.add(pr);
            } else {
                callback.onFail("로그인 되어있지 않습니다", 9999);
            }
        } else {
            callback.onFail("네트워크에 연결되어있지 않습니다", 9999);
        }
    }

    /**
     * Identical to connectFacebook apart from the endpoint, so the server decides between linking
     * and unlinking.
     */
    public static void disconnectFacebook(String facebookId, String facebookToken, ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            User u = Auth.getUser();
            if (u != null) {
                PostRequest pr = new PostRequest("http://203.0.113.10:31000/auth/facebook/disconnect", callback);
                pr.addParam("user_id", u.getId());
                pr.addParam("facebook_id", facebookId);
                pr.addParam("facebook_token", facebookToken);
                MyVolley.add(pr);
            } else {
                callback.onFail("로그인 되어있지 않습니다", 9999);
            }
        } else {
            callback.onFail("네트워크에 연결되어있지 않습니다", 9999);
        }
    }

    /**
     * Wraps the caller's callback so that the session is stored before the caller hears of
     * success. The wrapper forwards only when callback is non-null, but the offline branch calls
     * callback directly, so it must be non-null there.
     */
    public static void loginWithFacebook(String facebookId, String facebookToken, final ResponseCallback callback) {
        NetworkUtils n = new NetworkUtils();
        if (n.isConnected(Global.getContext())) {
            PostRequest pr = new PostRequest("http://203.0.113.10:31000/auth/facebook/login", new ResponseCallback() {
                @Override
                public void onSuccess(Object data) {
                    // data is cast to JSONObject, so an onSuccess with any other type throws
                    // ClassCastException before Auth is touched.
                    JSONObject responseObj = (JSONObject) data;
                    Auth.setLogin(true);
                    // The whole success object is stored as the user, unlike login, which takes
                    // its "data" field.
                    Auth.setUser(responseObj);
                    Auth.save();
                    SettingController.loadFilter(null);
                    MyBus.post(new LoginEvent());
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
            pr.addParam("facebook_id", facebookId);
            pr.addParam("facebook_token", facebookToken);
            MyVolley.add(pr);
        } else {
            callback.onFail("네트워크에 연결되어있지 않습니다", 9999);
        }
    }
}

/*
 * Volley request that parses the reply as a JSONObject and routes it by an envelope. A body whose
 * "type" equals "ok" in any case and that has a "data" field is a success; anything else is a
 * failure carrying "msg" and "code". Results go to a Response.Listener and ErrorListener pair, to
 * a ResponseCallback, or to both. Values from addParam are returned by getParams for Volley to
 * send as form fields.
 */
package com.peldenor.util.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONRequest extends Request<JSONObject> {
    private static final String TAG = "JSONRequest";

    /**
     * Null with the callback constructor, in which case only mCallback hears about results.
     */
    private final Response.Listener<JSONObject> mListener;
    protected Map<String, String> mParams = new HashMap<String, String>();
    protected String mUrl = "";
    protected ResponseCallback mCallback;

    public JSONRequest(int method, String url,  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    public JSONRequest(int method, String url, ResponseCallback callback) {
        // Passes a null ErrorListener, so errors reach only mCallback through deliverError.
        super(method, url, null);
        this.mCallback = callback;
        this.mListener = null;
        this.mUrl = url;
    }

    /**
     * addParam
     * @param k keyword
     * @param v value (if v == null value becomes "")
     * @return  JSONRequest (Object)
     */
    public JSONRequest addParam(String k, String v) {

        String value =  ( v == null ? "" : v );
        mParams.put(k, value);

        return this;
    }

    public JSONRequest addParam(String k, int v) {
        String value =  String.format("%d", v);

        mParams.put(k, value);

        return this;
    }
    public String getParam(String k) {
        return mParams.get(k);
    }

    public String removeParam(String k) {
        return mParams.remove(k);
    }

    @Override
    public Map<String, String> getParams() {
        // Returns the live map, so later addParam calls change what this returns.
        return mParams;
    }

    /**
     * Parses the response body as a JSONObject.
     * @param response response from server
     * @return JSONObject
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response result = null;

        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // The cache entry stored with the result is derived from the response's cache headers.
            result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }

        return result;
    }

    /**
     * Passes the response to the listener, then to the callback as success or failure.
     * @param response response
     */
    @Override
    protected void deliverResponse(JSONObject response) {
        // callback
        if(mListener != null)
            mListener.onResponse(response);
        try {
            // Example: {"type":"OK","data":[1,2]} calls onSuccess with the JSONArray [1,2], and
            // {"type":"error","msg":"denied","code":403} falls through to onFail("denied", 403).
            if(response.has("type") && response.getString("type").equalsIgnoreCase("ok") && response.has("data")) {
                Object retVal = response.get("data");
                if(mCallback != null) {
                    mCallback.onSuccess(retVal);
                    // Returning here skips the failure path. Without a callback, control falls
                    // through to it, where the null check makes it do nothing.
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing "msg" gives "" and a missing "code" gives 9999, so {"type":"ok"} with no
        // "data" ends in onFail("", 9999).
        String errorMessage = response.optString("msg");
        int errorCode = response.optInt("code", 9999);
        if(mCallback != null)
            mCallback.onFail(errorMessage, errorCode);
    }

    /**
     * Passes the error to the ErrorListener given to the constructor, if any, then to the callback.
     */
    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
        if(mCallback != null)
            mCallback.onError(error);
    }
}

/*
 * POST request with JSON replies whose parameters go out as the form body. It adds a double
 * overload of addParam and filters empty values in getParams. Replies follow the JSONRequest parse
 * and delivery path.
 */
package com.peldenor.util.volley;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PostRequest extends JSONRequest {
    public PostRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
    }

    public PostRequest(String url, ResponseCallback callback) {
        super(Method.POST, url, callback);
    }

    public PostRequest addParam(String k, String v) {
        // Unlike JSONRequest.addParam, a null value is stored as is, and getParams then leaves it
        // out.
        mParams.put(k, v);
        return this;
    }

    public PostRequest addParam(String k, int v) {
        mParams.put(k, String.format("%d", v));
        return this;
    }

    /**
     * "%f" gives six decimals with a decimal point in any locale, e.g. 1.5 becomes "1.500000".
     */
    public PostRequest addParam(String k, double v) {
        mParams.put(k, String.format(Locale.US, "%f", v));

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
        // Builds a new map on each call and skips keys whose value is null or empty, so {a:"1",
        // b:""} sends only a=1.
        HashMap<String, String> params = new HashMap<>();
        Set<String> keys = mParams.keySet();
        String data;
        int size = keys.size();
        if(size > 0) {
            for(String k : keys) {
                data = mParams.get(k);
                if(data == null || data.isEmpty())
                    continue;

                params.put(k, data);
            }
        }

        return params;
    }

}

/*
 * Builds GET requests whose parameters are URL-encoded into the query string. Builder collects the
 * URL, parameters and callback, and generate() joins them with makeUrl before constructing the
 * request. Results then follow the JSONRequest parse and callback path.
 */
package com.peldenor.util.volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class GetRequest extends JSONRequest {

    private static final String TAG = "GetRequest";

    public GetRequest(String url, ResponseCallback callback) {
        // Calls the three-argument JSONRequest constructor with a null callback and sets mCallback
        // right after, so results reach only the callback and no Response.Listener.
        super(Method.GET, url, null);
        mCallback = callback;
        mUrl = url;
    }

    public static class Builder {
        private String mUrl;
        private Map<String, String> mParams = new HashMap<>();
        private ResponseCallback mCallback;

        public Builder() {

        }

        public Builder url(String url) {
            this.mUrl = url;
            return this;
        }

        public Builder add(String key, String value) {
            mParams.put(key, value);
            return this;
        }

        public Builder add(String key, int value) {
            // The int is stored as its decimal string, so 7 and "7" produce the same query pair.
            mParams.put(key, value+"");
            return this;
        }
        public Builder callback(ResponseCallback c) {
            mCallback = c;
            return this;
        }


        public GetRequest generate() {
            return new GetRequest(makeUrl(), mCallback);
        }

        /**
         * Example: url "/items" with a=1 and b="x y" gives "/items?a=1&b=x+y"; the first pair in
         * HashMap order gets "?" and the rest "&". With no params the URL is returned unchanged.
         */
        private String makeUrl() {
            String params = "";

            for (Map.Entry<String, String> elem : mParams.entrySet()) {
                try {
                    String entry = String.format("%s=%s",
                            URLEncoder.encode(elem.getKey().toString(), "UTF-8"),
                            URLEncoder.encode(elem.getValue().toString(), "UTF-8")
                    );
                    if(params.length() == 0) {
                        params += ("?" + entry);
                    }
                    else {
                        params += ("&" + entry);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
            mUrl += params;
            return mUrl;
        }

    }

}

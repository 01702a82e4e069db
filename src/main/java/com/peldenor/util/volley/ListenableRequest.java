/*
 * Generic base for Volley requests whose subclasses supply their own parseNetworkResponse. It
 * keeps three maps. Params are returned by getParams for form bodies, query pairs are appended to
 * the URL in getUrl, and headers are returned by getHeaders. On success, deliverResponse writes
 * the cache entry through the queue captured in setRequestQueue and then calls the listener.
 */
package com.peldenor.util.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Basically same with JSONRequest (only difference is JSONRequest provides default response parse)
 * if you want to implement customized parse, use this class instead of JSONRequest
 * @param <T> JSONObject or String or other objects :)
 */
public abstract class ListenableRequest<T> extends Request<T> {
    private RequestQueue mRequestQueue;

    protected Map<String, String> mParams = new HashMap<String, String>();
    private Map<String, String> mHeaders = new HashMap<>();
    private Map<String, String> mQueries = new HashMap<String, String>();
    protected String mUrl = "";
    protected int mMethod = Method.GET;
    /**
     * Null with the three-argument constructor, in which case deliverResponse does nothing.
     */
    private final Response.Listener<T> mListener;

    public ListenableRequest(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = null;
    }

    public ListenableRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    public void addParam(String k, String v) {
        mParams.put(k, v);
    }

    public void addParam(String k, int v) {
        mParams.put(k, Integer.toString(v));
    }

    public void addParam(String k, double v) {
        mParams.put(k, Double.toString(v));
    }

    public String getParam(String k) {
        return mParams.get(k);
    }

    public String removeParam(String k) {
        return mParams.remove(k);
    }

    public void setParams(Map<String, String> p) {
        // Replaces the map by reference, so the caller's map and this request share later changes.
        mParams = p;
    }

    @Override
    public Map<String, String> getParams() {
        return mParams;
    }


    public void addQuery(String k, String v) {
        mQueries.put(k, v);
    }

    public void addQuery(String k, int v) {
        mQueries.put(k, Integer.toString(v));
    }

    public void addQuery(String k, double v) {
        mQueries.put(k, Double.toString(v));
    }

    public String getQuery(String k) {
        return mQueries.get(k);
    }

    public String removeQuery(String k) {
        return mQueries.remove(k);
    }

    public void setQueries(Map<String, String> p) {
        mQueries = p;
    }

    /**
     * Joins URL-encoded key=value pairs with '&' in HashMap order, so {q:"a b", n:2} gives
     * "q=a+b&n=2" or "n=2&q=a+b". An empty map gives "".
     */
    public String getQueries() {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, String> e : mQueries.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            try {
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
        return sb.toString();
    }

    @Override
    public String getUrl() {
        // super.getUrl is the constructor URL, and the query is added to a fresh copy on every
        // call, so the stored URL never accumulates queries. For example, "/list" with page=2
        // gives "/list?page=2".
        String url = super.getUrl();
        String queries = getQueries();
        if (queries != null && !queries.isEmpty()) {
            url += "?" + queries;
        }
        return url;
    }

    public void addHeader(String k, String v) {
        mHeaders.put(k, v);
    }

    public void addHeader(String k, int v) {
        mHeaders.put(k, Integer.toString(v));
    }

    public String getHeader(String k) {
        return mHeaders.get(k);
    }

    public String removeHeader(String k) {
        return mHeaders.remove(k);
    }

    public void setHeaders(Map<String, String> p) {
        // Replaces the map by reference, so headers added earlier to the old map are dropped.
        mHeaders = p;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns the live map, so headers added later still appear on it.
        return mHeaders;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        // Kept so deliverResponse can reach the queue's cache; Volley sets it when the request is
        // added to a queue.
        mRequestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

    public void setCachable(boolean cachable) {
        // With false, the queue neither serves this request from its cache nor stores its reply.
        setShouldCache(cachable);
    }

    /**
     * With no listener, nothing is delivered and the cache entry is not written. An entry that
     * needed a refresh is not written back over the one just fetched.
     */
    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            if (getCacheEntry() != null && !getCacheEntry().refreshNeeded()) {
                mRequestQueue.getCache().put(getCacheKey(), getCacheEntry());
            }
            mListener.onResponse(response);
        }

    }
}

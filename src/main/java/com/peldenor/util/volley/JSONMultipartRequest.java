/*
 * Sends a multipart form request made of file parts and text parts, and parses the reply as a
 * JSONObject. Callers fill the params, files and headers maps. Volley then calls getBody, which
 * rebuilds the entity from those maps and serializes it. getBodyContentType reads the content
 * type, boundary included, from that same entity, so it depends on getBody having run first. On
 * success, deliverResponse writes the cache entry through the queue captured in setRequestQueue
 * before calling the listener.
 */
package com.peldenor.util.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.peldenor.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONMultipartRequest extends Request<JSONObject> {
    private static final String TAG = "JSONMultipartRequest";

    /**
     * Text parts keyed by form field name; setParams swaps in the caller's map by reference, so
     * later addParam calls write into that map.
     */
    protected Map<String, String> mParams = new HashMap<String, String>();
    private Map<String, String> mHeaders = new HashMap<String, String>();
    /**
     * File parts keyed by form field name, each sent as a FileBody part.
     */
    private Map<String, File> mFiles = new HashMap<String, File>();

    private RequestQueue mRequestQueue;
    /**
     * getBody does not use this initial builder, because buildMultipartEntity replaces it first.
     */
    MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
    /**
     * Null until getBody runs, and then holds the entity from the latest call.
     */
    HttpEntity httpentity;



    /**
     * Null with the three-argument constructor, in which case deliverResponse does nothing.
     */
    private final Response.Listener<JSONObject> mListener;

    public JSONMultipartRequest(int method, String url,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    public JSONMultipartRequest(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = null;
    }

    /**
     * Decodes the error body as UTF-8 and returns its "msg" field. It returns "error_unknown" when
     * there is no response or body, the body is not JSON, or "msg" is absent; for example,
     * {"msg":"bad token"} gives "bad token".
     */
    public static String getErrorMsg(VolleyError error) {
        String errorMsg = "error_unknown";

        if (error.networkResponse != null) {
            byte[] errorByte = error.networkResponse.data;
            if (errorByte != null) {

                try {
                    String errorStr = new String(error.networkResponse.data, "UTF-8");
                    JSONObject errorJson = new JSONObject(errorStr);
                    errorMsg = errorJson.optString("msg", "error_unknown");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        }

        return errorMsg;
    }

    /**
     * Adds file parts first, then text parts, to a new builder, so a body built again for a retry
     * carries each part once. Text parts are sent as text/plain in UTF-8.
     */
    private void buildMultipartEntity() {
        entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.setCharset(Charset.forName("UTF-8"));

        if (!mFiles.isEmpty() && mFiles.size() > 0) {
            for (Map.Entry<String, File> entry : mFiles.entrySet()) {

                try {

                    entityBuilder.addPart(entry.getKey(), new FileBody(entry.getValue()));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }

        if (!mParams.isEmpty() && mParams.size() > 0) {
            for (Map.Entry<String, String> entry : mParams.entrySet()) {

                entityBuilder.addTextBody(entry.getKey(), entry.getValue(), ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), "utf-8"));

            }


        }

    }

    @Override
    public String getBodyContentType() {
        // The boundary in this value must match the one written into the body, which holds because
        // both come from the entity built in getBody; before getBody, httpentity is still null.
        return httpentity.getContentType().getValue();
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
        // Replaces the map itself, so params added earlier to the old map are not sent.
        mParams = p;
    }


    public void addFile(String k, File v) {
        mFiles.put(k, v);
    }

    public File getFile(String k) {
        return mFiles.get(k);
    }

    public File removeFile(String k) {
        return mFiles.remove(k);
    }

    public void setFiles(Map<String, File> p) {
        mFiles = p;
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
        mHeaders = p;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns the live map, so headers added after this call still appear on it.
        return mHeaders;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Rebuilding on each call keeps the body in step with the params and files as they are
        // when Volley asks for it.
        buildMultipartEntity();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            httpentity = entityBuilder.build();
            httpentity.writeTo(bos);
        } catch (IOException e) {
            // On a write failure the bytes written so far are returned, which may be an empty
            // body.
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }

        return bos.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // mostly same with JSONRequest#parseNetworkResponse
        Response parsed;
        try {
            // The charset comes from the Content-Type header; Volley's parseCharset falls back to
            // ISO-8859-1 when none is given.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            Logger.d("JsonRequest", "received : " + jsonString);
            JSONObject obj = new JSONObject(jsonString);
            parsed = Response.success(obj, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any failure, including a body that is not a JSON object, becomes a ParseError, so
            // Volley takes the error path instead of calling the listener.
            parsed = Response.error(new ParseError(e));
        }

        return parsed;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        Logger.d("JsonRequest", "error : "+volleyError);
        if(volleyError.networkResponse != null)
            Logger.d("JsonRequest", "response : "+new String(volleyError.networkResponse.data));
        // The logging leaves the error unchanged for Volley's own handling.
        return super.parseNetworkError(volleyError);
    }

    @Override
    public com.android.volley.Request<?> setRequestQueue(RequestQueue requestQueue) {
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
    protected void deliverResponse(JSONObject response) {
        if (mListener != null) {
            if (getCacheEntry() != null && !getCacheEntry().refreshNeeded()) {
                mRequestQueue.getCache().put(getCacheKey(), getCacheEntry());
            }
            mListener.onResponse(response);
        }

    }


}

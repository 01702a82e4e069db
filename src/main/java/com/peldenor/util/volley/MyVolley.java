/*
 * Holds one app-wide Volley RequestQueue and ImageLoader in static fields. init must run once with
 * a Context before getRequestQueue or getImageLoader, which otherwise throw IllegalStateException.
 * add checks connectivity and either queues the request or cancels it.
 */
package com.peldenor.util.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.peldenor.dongnaemon.android.Global;
import com.peldenor.util.NetworkUtils;

public class MyVolley {
    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;

    private static final int MAX_IMAGE_CACHE_ENTIRES = 100;

    private MyVolley(){}

    public static void init(Context context) {
        // HTTP goes through OkHttpStack, and calling init again replaces both the queue and the
        // loader.
        mRequestQueue = Volley.newRequestQueue(context, new OkHttpStack());


        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(MAX_IMAGE_CACHE_ENTIRES));

        // Turns off Volley's debug logging for the whole process.
        VolleyLog.DEBUG = false;

    }

    public static RequestQueue getRequestQueue() {
        if(mRequestQueue != null) {
            return mRequestQueue;
        }
        else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    public static ImageLoader getImageLoader() {
        if(mImageLoader != null) {
            return mImageLoader;
        }
        else {
            throw new IllegalStateException("ImageLoader not initialized");
        }
    }

    /**
     * Adds the specified request to the global queue,
     * or cancels it when there is no network connection.
     *
     * @param request to be queued in volley queue
     */
    public static Request<?> add(Request<?> request) {
        NetworkUtils network = new NetworkUtils();
        if(network.isConnected(Global.getContext())) {
            // Reads the static field directly, so add also requires init to have run.
            request = mRequestQueue.add(request);
        }
        else {
            // The cancelled request is never queued, so none of its listeners or callbacks are
            // called.
            request.cancel();
        }

        return request;
    }


}

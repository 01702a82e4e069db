package com.peldenor.util.volley;

/**
 * Simple response callback
 * if you want to do something more, use ResponseCallback interface
 */
public interface SimpleResponseCallback {
    /**
     * Takes only the success result; there is no failure callback.
     */
    void onSuccess(Object result);
}

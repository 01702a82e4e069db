package com.peldenor.util.volley;

/**
 * Callback interface for delivering parsed responses.
 */
public interface SuccessListener<T> {
    /**
     * Called when a response is received.
     */
    public void onResponse(T response);
}

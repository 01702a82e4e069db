/*
 * Callback that receives a request failure as a single error string.
 */
package com.peldenor.util.volley;

public interface ErrorListener {
    void onErrorResponse(String error);
}

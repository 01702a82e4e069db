/*
 * Extends SimpleResponseCallback's success hook with a failure message and code, and a Volley
 * transport error.
 */
package com.peldenor.util.volley;

import com.android.volley.VolleyError;

public interface ResponseCallback extends SimpleResponseCallback{
    void onSuccess(Object result);
    void onFail(String msg, int error_code);
    void onError(VolleyError error);
}

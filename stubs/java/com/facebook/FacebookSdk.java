/*
 * Stand-in for the Facebook SDK's FacebookSdk (sign-in with Facebook is not part of this build).
 * Only the member the app calls; it sets nothing up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}

/*
 * Stand-in for the Facebook SDK's AccessToken: nobody is signed in with Facebook, so there is never a
 * current token. Only the members the app calls.
 */
package com.facebook;

public abstract class AccessToken {

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public abstract String getToken();
}

/*
 * Stand-in for the Facebook SDK's Profile: nobody is signed in with Facebook, so there is never a
 * current profile. Only the members the app calls.
 */
package com.facebook;

public abstract class Profile {

    // Nothing in the app signs anyone in, so this stays null.
    private static Profile current;

    public static Profile getCurrentProfile() {
        return current;
    }

    public abstract String getId();
}

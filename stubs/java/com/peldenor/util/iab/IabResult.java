/*
 * Stand-in for the result class of Play in-app billing's IabHelper (the store is not part of this
 * build). Only the members the app calls.
 */
package com.peldenor.util.iab;

public class IabResult {

    private final boolean mSuccess;

    IabResult(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public boolean isFailure() {
        return !mSuccess;
    }
}

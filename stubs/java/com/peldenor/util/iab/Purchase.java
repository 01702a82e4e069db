/*
 * Stand-in for a Play in-app billing purchase (the store is not part of this build). Only the
 * members the app calls.
 */
package com.peldenor.util.iab;

public class Purchase {

    private final String mSku;
    private final String mDeveloperPayload;

    Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}

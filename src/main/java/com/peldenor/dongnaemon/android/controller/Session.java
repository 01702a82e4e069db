/*
 * Process-wide singleton holding one connectivity flag. The first getInstance call creates it and
 * sets the flag when NetworkUtils.getConnectivity returns zero or more; later calls ignore their
 * context and return the same object, and setConnected overwrites the flag.
 */
package com.peldenor.dongnaemon.android.controller;

import android.content.Context;

import com.peldenor.util.NetworkUtils;

/**
 * Connectivity state shared by the app; NetworkUtils.isConnected keeps it up to date.
 */
public class Session {
    private static Session mInstance;
    private boolean mConnected;

    private Session(Context context) {
        mConnected = new NetworkUtils().getConnectivity(context) >= 0;
    }

    public static synchronized Session getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Session(context);
        }
        return mInstance;
    }

    public void setConnected(boolean connected) {
        mConnected = connected;
    }

    public boolean isConnected() {
        return mConnected;
    }
}

/*
 * Holds one connectivity flag; the constructor goes through the public setter, so the flag can
 * still be changed after construction.
 */
package com.peldenor.dongnaemon.android.event;

public class ConnectivityChangedEvent {
    private boolean isConnected = false;

    public ConnectivityChangedEvent(boolean isConnected) {
        setConnected(isConnected);
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }
}

/*
 * Holds a single heart count, assigned through the public setter in the constructor and
 * replaceable after construction.
 */
package com.peldenor.dongnaemon.android.event;

public class HeartUpdateEvent {
    private int mHeartCount;

    public HeartUpdateEvent(int heartCount) {
        this.setHeartCount(heartCount);
    }

    public int getHeartCount() {
        return mHeartCount;
    }

    public void setHeartCount(int mHeartCount) {
        this.mHeartCount = mHeartCount;
    }
}

/*
 * Holds only a moim id, assigned via the public setter during construction.
 */
package com.peldenor.dongnaemon.android.event;

public class MoimDeletedEvent {
    private int moimId;

    public MoimDeletedEvent(int moimId) {
        this.setMoimId(moimId);
    }

    public int getMoimId() {
        return moimId;
    }

    public void setMoimId(int moimId) {
        this.moimId = moimId;
    }
}

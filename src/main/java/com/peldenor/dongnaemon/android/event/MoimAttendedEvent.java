/*
 * Carries a moim id together with an attendee count; the constructor assigns both through the
 * public setters, so either value can still be changed after construction.
 */
package com.peldenor.dongnaemon.android.event;

public class MoimAttendedEvent {
    private int moimId;
    private int cntAttendee;

    public MoimAttendedEvent(int moimId, int cntAttendee) {
        this.setMoimId(moimId);
        this.setCntAttendee(cntAttendee);
    }

    public int getMoimId() {
        return moimId;
    }

    public void setMoimId(int moimId) {
        this.moimId = moimId;
    }

    public int getCntAttendee() {
        return cntAttendee;
    }

    public void setCntAttendee(int cntAttendee) {
        this.cntAttendee = cntAttendee;
    }
}

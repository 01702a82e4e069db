/*
 * Pairs a moim id with a Moim object, kept as separate fields; both are set through public setters
 * in the constructor and can be changed afterwards.
 */
package com.peldenor.dongnaemon.android.event;

import com.peldenor.dongnaemon.android.model.Moim;

public class MoimUpdatedEvent {
    private int moimId;
    private Moim moim;

    public MoimUpdatedEvent(int moimId, Moim moim) {
        this.setMoimId(moimId);
        this.setMoim(moim);
    }

    public int getMoimId() {
        return moimId;
    }

    public void setMoimId(int moimId) {
        this.moimId = moimId;
    }

    public Moim getMoim() {
        return moim;
    }

    public void setMoim(Moim moim) {
        this.moim = moim;
    }
}

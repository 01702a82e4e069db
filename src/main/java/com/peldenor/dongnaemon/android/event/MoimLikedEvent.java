/*
 * Pairs a moim id with a like count; both arrive through the constructor, pass through the public
 * setters, and remain changeable.
 */
package com.peldenor.dongnaemon.android.event;

public class MoimLikedEvent {
    private int moimId;
    private int cntLike;

    public MoimLikedEvent(int moim_id, int cnt_like) {
        this.setMoimId(moim_id);
        this.setCntLike(cnt_like);
    }

    public int getMoimId() {
        return moimId;
    }

    public void setMoimId(int moimId) {
        this.moimId = moimId;
    }

    public int getCntLike() {
        return cntLike;
    }

    public void setCntLike(int cntLike) {
        this.cntLike = cntLike;
    }
}

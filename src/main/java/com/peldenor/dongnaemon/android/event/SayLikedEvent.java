/*
 * Pairs a say id with a like count; the constructor routes both through the public setters, so
 * either value can be replaced afterwards.
 */
package com.peldenor.dongnaemon.android.event;

public class SayLikedEvent {
    private int sayId;
    private int cntLike;

    public SayLikedEvent(int say_id, int cnt_like) {
        this.setSayId(say_id);
        this.setCntLike(cnt_like);
    }

    public int getSayId() {
        return sayId;
    }

    public void setSayId(int sayId) {
        this.sayId = sayId;
    }

    public int getCntLike() {
        return cntLike;
    }

    public void setCntLike(int cntLike) {
        this.cntLike = cntLike;
    }
}

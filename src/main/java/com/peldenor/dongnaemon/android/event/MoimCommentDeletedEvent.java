/*
 * Pairs a moim id with a comment count; the constructor passes its two arguments through the
 * public setters, which stay available for changing either value later.
 */
package com.peldenor.dongnaemon.android.event;

public class MoimCommentDeletedEvent {
    private int moimId;
    private int cntComment;

    public MoimCommentDeletedEvent(int moim_id, int cnt_comment) {
        this.setMoimId(moim_id);
        this.setCntComment(cnt_comment);
    }

    public int getMoimId() {
        return moimId;
    }

    public void setMoimId(int moimId) {
        this.moimId = moimId;
    }

    public int getCntComment() {
        return cntComment;
    }

    public void setCntComment(int cntComment) {
        this.cntComment = cntComment;
    }
}

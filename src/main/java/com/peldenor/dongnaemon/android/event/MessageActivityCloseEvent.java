/*
 * Pairs an integer position with a last message string; both are set by the constructor and stay
 * mutable through public setters.
 */
package com.peldenor.dongnaemon.android.event;

public class MessageActivityCloseEvent {

    /**
     * These initial values are always overwritten by the only constructor.
     */
    private int mPosition = 0;
    private String mLastMessage = "";

    public MessageActivityCloseEvent(int position, String lastMessage) {
        this.mPosition = position;
        this.mLastMessage = lastMessage;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    public String getLastMessage() {
        return mLastMessage;
    }

    public void setLastMessage(String mLastMessage) {
        this.mLastMessage = mLastMessage;
    }
}

/*
 * Wraps an Android Bundle, stored and returned by reference; a public setter can replace it.
 */
package com.peldenor.dongnaemon.android.event;

import android.os.Bundle;

public class GCMMessageReceivedEvent {
    private Bundle msg;

    public Bundle getMsg() {
        return msg;
    }

    public void setMsg(Bundle msg) {
        this.msg = msg;
    }

    public GCMMessageReceivedEvent(Bundle msg) {
        setMsg(msg);
    }


}

/*
 * Holds one image source string, fixed at construction and read back through its getter.
 */
package com.peldenor.dongnaemon.android.event;

public class AuthUserUpdatedEvent {
    private String mImgSrc;

    public AuthUserUpdatedEvent() {
        // Defaults to an empty string rather than null.
        this.mImgSrc = "";
    }

    public AuthUserUpdatedEvent(String imgSrc) {
        this.mImgSrc = imgSrc;
    }

    public String getImgSrc() {
        return mImgSrc;
    }
}

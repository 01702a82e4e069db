/*
 * Holds only a user id, passed through the public setter by the constructor.
 */
package com.peldenor.dongnaemon.android.event;

public class UserUnfollowedEvent {
    private int userId;

    public UserUnfollowedEvent(int user_id) {
        this.setUserId(user_id);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}

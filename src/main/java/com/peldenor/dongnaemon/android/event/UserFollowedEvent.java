/*
 * Event object carrying a followed user's id and whether the follow is mutual; the constructor
 * stores both through their setters, and both stay changeable afterwards through the public
 * setters.
 */
package com.peldenor.dongnaemon.android.event;

public class UserFollowedEvent {
    private int userId;
    private boolean isFriend;

    /**
     * isFriend is true when the follow is mutual.
     */
    public UserFollowedEvent(int user_id, boolean is_friend) {
        this.setUserId(user_id);
        this.setFriend(is_friend);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }
}

/*
 * Holds a menu entry's key, title and icon resource; the second constructor looks up the title
 * from a string resource.
 */
package com.peldenor.android.ui;

import android.content.Context;

/**
 * A clickable menu row: icon and title.
 */
public class EntryItem implements Item {

    /**
     * Returned by getKey so the menu can tell which entry was clicked.
     */
    private final int mKey;
    private final String mTitle;
    private final int mIconRes;

    public EntryItem(int key, String title, int iconRes) {
        mKey = key;
        mTitle = title;
        mIconRes = iconRes;
    }

    public EntryItem(Context context, int key, int titleRes, int iconRes) {
        this(key, context.getString(titleRes), iconRes);
    }

    @Override
    public int getKey() {
        return mKey;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIconRes() {
        return mIconRes;
    }
}

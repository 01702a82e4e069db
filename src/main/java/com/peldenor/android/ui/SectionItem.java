package com.peldenor.android.ui;

/**
 * A section header of the menu; it cannot be clicked.
 */
public class SectionItem implements Item {

    /**
     * Matches no menu key.
     */
    private static final int KEY_SECTION = -1;

    private final String mTitle;

    public SectionItem(String title) {
        mTitle = title;
    }

    @Override
    public int getKey() {
        return KEY_SECTION;
    }

    public String getTitle() {
        return mTitle;
    }
}

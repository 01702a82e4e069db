package com.peldenor.android.ui;

/**
 * A row of the side menu. The key tells the menu which row was clicked.
 */
public interface Item {
    int getKey();
}

/*
 * Wraps one Plaza.Item, stored and returned by reference, and replaceable later through the public
 * setter.
 */
package com.peldenor.dongnaemon.android.event;

import com.peldenor.dongnaemon.android.model.Plaza;

public class PlazaItemCommentPostedEvent {

    private Plaza.Item item;

    public PlazaItemCommentPostedEvent(Plaza.Item item) {
        this.setItem(item);
    }

    public Plaza.Item getItem() {
        return item;
    }

    public void setItem(Plaza.Item item) {
        this.item = item;
    }
}

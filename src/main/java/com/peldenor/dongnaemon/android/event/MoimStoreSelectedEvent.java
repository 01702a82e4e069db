/*
 * Holds one MoimStore, returned by reference; the field is package-private and has no setter.
 */
package com.peldenor.dongnaemon.android.event;

import com.peldenor.dongnaemon.android.model.MoimStore;

public class MoimStoreSelectedEvent {
    MoimStore store = null;

    public MoimStoreSelectedEvent(MoimStore moimStore) {
        store=moimStore;
    }

    public MoimStore getMoimStore(){
        return store;
    }
}

/*
 * Stateless marker type whose constructor body is empty.
 */
package com.peldenor.dongnaemon.android.event;

public class MoimStorePickerCloseEvent {
    public MoimStorePickerCloseEvent(){

    }
}

/*
 * Marker with no state; the empty constructor does nothing.
 */
package com.peldenor.dongnaemon.android.event;

public class MoimDetailCloseEvent {
    public MoimDetailCloseEvent() {

    }
}

/*
 * Marker type with no fields; only its class carries information.
 */
package com.peldenor.dongnaemon.android.event;

public class FirstLoginEvent {
}

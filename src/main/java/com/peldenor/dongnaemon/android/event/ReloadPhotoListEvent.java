/*
 * Marker type with no fields; only its class matters.
 */
package com.peldenor.dongnaemon.android.event;

public class ReloadPhotoListEvent {
}

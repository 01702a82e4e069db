/*
 * Marker type without fields; its class is its only content.
 */
package com.peldenor.dongnaemon.android.event;

public class LoginEvent {
}

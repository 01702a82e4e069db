/*
 * Field-free marker type; the class alone is its content.
 */
package com.peldenor.dongnaemon.android.event;

public class ReloadSayListEvent {
}

/*
 * Stand-in for Google Mobile Ads' InterstitialAd (Play services are not on Maven Central): no ad
 * is ever loaded, so there is never one to show.
 */
package com.google.android.gms.ads;

public class InterstitialAd {

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

/*
 * Holds a single coin count, set at construction through the same public setter that callers can
 * use later.
 */
package com.peldenor.dongnaemon.android.event;

public class CoinUpdateEvent {
    private int mCoinCount;

    public CoinUpdateEvent(int coinCount) {
        this.setCoinCount(coinCount);
    }

    public int getCoinCount() {
        return mCoinCount;
    }

    public void setCoinCount(int mCoinCount) {
        this.mCoinCount = mCoinCount;
    }
}

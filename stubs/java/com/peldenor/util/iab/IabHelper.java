/*
 * Stand-in for the Play in-app billing helper (Google Play's store is not part of this build).
 * Setup succeeds, the inventory holds no purchase and every purchase flow ends unpaid, which the
 * user is told as the store's own screen would. Results arrive later on the main thread, as the
 * store's would.
 */
package com.peldenor.util.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class IabHelper {

    /**
     * Always false here; only a test may set it, by reflection, to let a purchase go through.
     */
    private static boolean paid = false;

    private static IabHelper sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public static IabHelper getInstance(Context context, String base64PublicKey) {
        if (sInstance == null) {
            sInstance = new IabHelper(context, base64PublicKey);
        }
        return sInstance;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(true));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(true), new Inventory());
            }
        });
    }

    public void launchPurchaseFlow(final Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String payload) {
        final boolean success = paid;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    listener.onIabPurchaseFinished(new IabResult(true), new Purchase(sku, payload));
                } else {
                    Toast.makeText(activity, "결제되지 않았습니다.", Toast.LENGTH_LONG).show();
                    listener.onIabPurchaseFinished(new IabResult(false), null);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(true));
            }
        });
    }

    /**
     * No store activity is ever started, so no result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Drops the results not yet delivered.
     */
    public void dispose() {
        mHandler.removeCallbacksAndMessages(null);
    }
}

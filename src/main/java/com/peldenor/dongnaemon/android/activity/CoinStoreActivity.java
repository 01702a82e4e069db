/*
 * Sells coins in two ways: the first item goes through the app's own store server, and the other
 * four through Google Play in-app billing. Billing setup is asynchronous; once it succeeds, the
 * inventory is queried and owned coin purchases are consumed. A Play purchase flows from buyItem
 * to launchPurchaseFlow, then onActivityResult, the purchase listener and the consume listener,
 * which reports the SKU and payload to the store server. mIsProcessing keeps a second purchase
 * from starting while one is under way, and showLoading shows or hides the overlay around each
 * asynchronous step.
 */
package com.peldenor.dongnaemon.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.StoreController;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.dongnaemon.android.event.CoinUpdateEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Item;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.iab.IabHelper;
import com.peldenor.util.iab.IabResult;
import com.peldenor.util.iab.Inventory;
import com.peldenor.util.iab.Purchase;
import com.peldenor.util.volley.ResponseCallback;

import java.util.UUID;

public class CoinStoreActivity extends Activity {
    protected static final String TAG = "CoinStoreActivity";

    // 구글 플레이 상품 아이디
    private static final String GP_ITEM_1 = "dongnaemon_coin_10";
    private static final String GP_ITEM_2 = "dongnaemon_coin_50";
    private static final String GP_ITEM_3 = "dongnaemon_coin_100";
    private static final String GP_ITEM_4 = "dongnaemon_coin_500";
    // (arbitrary) request code for the purchase flow
    private static final int RC_REQUEST = 10001;

    // 구매 플로우 중복처리 방지용 플래그
    protected boolean mIsProcessing;

    // 유저정보
    private User mMe;

    /**
     * One click handler serves all five store buttons and dispatches on view id. Item 1 is bought
     * through the store server, and items 2 to 5 map to Play product indexes 1 to 4 in buyItem.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.coin_store_item_1) {
                // While the flag is set, repeat taps do nothing until one of the callbacks below
                // clears it.
                if (!mIsProcessing) {
                    mIsProcessing = true;

                    Item item = new Item();
                    item.setId(8);
                    item.setMethod("BUY");

                    StoreController.purchase(item, new ResponseCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            String msg = getResources().getString(R.string.msg_purchase_complete);
                            MDialog.alert(CoinStoreActivity.this, msg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 처리 하트 갯수 업데이트
                                    UserController.updateHeart();

                                    // The flag is cleared only after the user dismisses the
                                    // success dialog, so no other purchase can start while the
                                    // dialog is showing.
                                    mIsProcessing = false;
                                }
                            });
                        }

                        @Override
                        public void onFail(String msg, int code) {
                            MDialog.alert(CoinStoreActivity.this, msg);
                            mIsProcessing = false;
                        }

                        @Override
                        public void onError(VolleyError error) {
                            // A network error clears the flag without showing any message, so the
                            // user can simply tap again.
                            mIsProcessing = false;
                        }
                    });
                }
            } else if (id == R.id.coin_store_item_2) {
                buyItem(1);
            } else if (id == R.id.coin_store_item_3) {
                buyItem(2);
            } else if (id == R.id.coin_store_item_4) {
                buyItem(3);
            } else if (id == R.id.coin_store_item_5) {
                buyItem(4);
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////////
    // Google Play IAP
    //////////////////////////////////////////////////////////////////////////////////
    // The helper object
    IabHelper mHelper;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Each call consumes only the first owned product, checked in the order ITEM_1 to ITEM_4,
        // and then queries again so later calls handle any others. A call that finds none left, or
        // a failed query, hides the loading overlay.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (result.isFailure()) {
                showLoading(false);
                return;
            }

            // Check for Goods
            boolean isItem1 = inventory.hasPurchase(GP_ITEM_1);
            boolean isItem2 = inventory.hasPurchase(GP_ITEM_2);
            boolean isItem3 = inventory.hasPurchase(GP_ITEM_3);
            boolean isItem4 = inventory.hasPurchase(GP_ITEM_4);

            if (isItem1) {
                // Consume Goods.
                mHelper.consumeAsync(inventory.getPurchase(GP_ITEM_1), mConsumeFinishedListener);
                mHelper.queryInventoryAsync(mGotInventoryListener); // 남은 상품 체크
            } else if (isItem2) {
                // Consume Goods.
                mHelper.consumeAsync(inventory.getPurchase(GP_ITEM_2), mConsumeFinishedListener);
                mHelper.queryInventoryAsync(mGotInventoryListener); // 남은 상품 체크
            } else if (isItem3) {
                // Consume Goods.
                mHelper.consumeAsync(inventory.getPurchase(GP_ITEM_3), mConsumeFinishedListener);
                mHelper.queryInventoryAsync(mGotInventoryListener); // 남은 상품 체크
            } else if (isItem4) {
                // Consume Goods.
                mHelper.consumeAsync(inventory.getPurchase(GP_ITEM_4), mConsumeFinishedListener);
                mHelper.queryInventoryAsync(mGotInventoryListener); // 남은 상품 체크
            } else {
                showLoading(false);
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // A failed flow, or a product outside the four coin SKUs, ends the purchase here by
            // clearing the flag and hiding the overlay. Only a coin SKU moves on to consumption.
            if (result.isFailure()) {
                mIsProcessing = false;
                showLoading(false);
            } else if (purchase.getSku().equals(GP_ITEM_1)
                    || purchase.getSku().equals(GP_ITEM_2)
                    || purchase.getSku().equals(GP_ITEM_3)
                    || purchase.getSku().equals(GP_ITEM_4)) {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } else {
                mIsProcessing = false;
                showLoading(false);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // The store server is told of the purchase only when consumption succeeds. It receives the
        // SKU and the payload built in buyItem, the same pair sent earlier to purchaseGoogleStart.
        // The overlay is hidden whether or not consumption succeeds.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                StoreController.purchaseGoogleFinished(purchase.getSku(), purchase.getDeveloperPayload());
            }

            showLoading(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_store);

        // Google Play IAP 연결
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // Event Bus
        MyBus.register(this);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        showLoading(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                showLoading(false);

                // The store cannot work if setup fails, so the alert closes the activity once
                // dismissed, and no inventory query is made.
                if (!result.isSuccess()) {
                    String msg = getResources().getString(R.string.error_setup_purchase_module);
                    MDialog.alert(CoinStoreActivity.this, msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

        mMe = Auth.getUser();

        findViewById(R.id.coin_store_item_1).setOnClickListener(mOnClickListener);
        findViewById(R.id.coin_store_item_2).setOnClickListener(mOnClickListener);
        findViewById(R.id.coin_store_item_3).setOnClickListener(mOnClickListener);
        findViewById(R.id.coin_store_item_4).setOnClickListener(mOnClickListener);
        findViewById(R.id.coin_store_item_5).setOnClickListener(mOnClickListener);

        // 턱 메뉴 백버튼
        findViewById(R.id.btn_coin_store_ab_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results come back as an activity result with RC_REQUEST. The helper handles its
        // own results and calls mPurchaseFinishedListener, and only results it does not handle
        // reach the default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyBus.unregister(this);
        // The helper is released and the field cleared, so nothing uses it after the activity is
        // gone.
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
    }

    /**
     * Maps button index 1 to 4 to its Play SKU, starts the Play purchase flow and tells the store
     * server that a purchase has begun. Any other index leaves the SKU null. While mIsProcessing
     * is set, a call returns without doing anything.
     */
    private void buyItem(int item_id) {
        String id = null;
        if (!mIsProcessing) {
            mIsProcessing = true;

            if (item_id == 1)
                id = GP_ITEM_1;

            if (item_id == 2)
                id = GP_ITEM_2;

            if (item_id == 3)
                id = GP_ITEM_3;

            if (item_id == 4)
                id = GP_ITEM_4;

            // The payload links this attempt to the server record. For example, buyItem(2) gives
            // "GP_ITEM_2_" followed by a random UUID, so each attempt gets its own value, which
            // comes back with the purchase.
            String payload = "GP_ITEM_" + item_id + "_" + UUID.randomUUID().toString();

            mIsProcessing = true;
            showLoading(true);

            mHelper.launchPurchaseFlow(this, id, RC_REQUEST,
                    mPurchaseFinishedListener, payload);

            // This runs as soon as launchPurchaseFlow returns, not after the user completes the
            // purchase. Completion is reported separately, from the consume listener.
            StoreController.purchaseGoogleStart(id, payload);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // EventBus
    //////////////////////////////////////////////////////////////////////////////
    public void onEventMainThread(CoinUpdateEvent e) {
    }

    /**
     * 로딩 화면 처리
     */
    private void showLoading(boolean b) {
        // GONE rather than INVISIBLE, so the hidden overlay takes up no layout space.
        if (b)
            findViewById(R.id.coin_store_loading).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.coin_store_loading).setVisibility(View.GONE);
    }
}

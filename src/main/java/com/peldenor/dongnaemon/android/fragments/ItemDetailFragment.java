/*
 * Shows one store item fetched by id and lets the user bid on auction items or buy the item
 * outright, after checking bid rules and the user's heart and coin balances. onCreate reads the id
 * from the arguments. onCreateView requests the item, stores it in mItem and renders it through
 * updateUI. The purchase button sets mIsProcessing so repeat taps are ignored. checkPurchase then
 * either alerts and clears that flag or calls startPurchase. startPurchase opens a writing screen
 * first for items 5 and 7, resuming in onActivityResult, and otherwise calls processPurchase
 * directly. The failure and cancel paths clear mIsProcessing and hide the progress dialog so the
 * button can be used again.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.StoreController;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Item;
import com.peldenor.util.StringUtil;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.volley.ResponseCallback;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemDetailFragment extends BaseFragment {
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them.
     */
    private static final String ARG_ID = "id";
    private static final String ARG_TYPE = "type";
    private static final String TAG = "ItemDetailFragment";

    private ProgressDialog mProgressDialog;

    private int mItemId;
    private String mItemType;
    /**
     * Null until the getItem request succeeds; updateUI and checkPurchase both dereference it.
     */
    private Item mItem;
    /**
     * Item amount captured when the item loads. Auction bids must be strictly greater than this,
     * even after startPurchase overwrites the item's own amount with the bid.
     */
    private int mItemPrice = 0;
    /**
     * Set on the first purchase tap and cleared on each failure or cancel path, so a second tap
     * during a running purchase does nothing.
     */
    private boolean mIsProcessing = false;

    private View mView;

    public ItemDetailFragment() {
        // Required empty public constructor
    }

    public static ItemDetailFragment newInstance(int id, String type) {
        ItemDetailFragment fragment = new ItemDetailFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_ID, id);
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the fragment is built without newInstance there are no arguments, so mItemId stays
        // 0.
        if (getArguments() != null) {
            mItemId = getArguments().getInt(ARG_ID);
            mItemType = getArguments().getString(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_item_detail, container, false);

        StoreController.getItem(mItemId, new ResponseCallback() {

            @Override
            public void onSuccess(Object data) {
                mItem = new Item((JSONObject) data);
                mItemPrice = mItem.getAmount();

                updateUI();
            }

            // Both failure callbacks show the message and close the fragment, since there is no
            // item to display.
            @Override
            public void onFail(String msg, int code) {
                MDialog.alert(getActivity(), msg);
                finish();
            }

            @Override
            public void onError(VolleyError error) {
                MDialog.alert(getActivity(), error.toString());
                finish();
            }
        });


        mView.findViewById(R.id.btn_item_detail_ab_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mView.findViewById(R.id.item_detail_btn_purchase).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are accepted only while no purchase is in progress.
                if (!mIsProcessing) {
                    mIsProcessing = true;

                    checkPurchase();
                }
            }
        });

        return mView;
    }

    /**
     * Starts from the item's listed heart and coin prices. For the two auction methods it replaces
     * both with the typed bid, then compares them against the user's balances by item type.
     * Example: AUCTION with a loaded amount of 50. Typing 60 passes both checks (60 ≥ 10 and 60 >
     * 50) and becomes the required price. Typing 50 is rejected with the "more" message, and 9 is
     * rejected with the minimum message.
     */
    protected void checkPurchase() {
        if (mItem.isSelling()) {
            int priceHeart = mItem.getPriceHeart();
            int currentHeart = Auth.getUser().getHeart();

            int priceCoin = mItem.getPriceCoin();
            int currentCoin = Auth.getUser().getCoin();

            if (mItem.getMethod().equalsIgnoreCase("AUCTION")) { // 경매
                String amountString = ((TextView) mView.findViewById(R.id.item_detail_auction_text)).getText().toString();

                if (amountString == null || amountString.isEmpty()) {
                    String msg = getString(R.string.error_auction_need_gold_amount);
                    MDialog.alert(getActivity(), msg);
                    mIsProcessing = false;

                    return;
                } else {
                    int lastCoin = mItemPrice;

                    try {
                        // Integer.parseInt rejects text with signs only, decimals or values above
                        // the int range, and any of these leads back to the prompt.
                        priceHeart = Integer.parseInt(amountString);
                    } catch (NumberFormatException e) {
                        // Not a plain number, or too large for an int: asked for again.
                        MDialog.alert(getActivity(), getString(R.string.error_auction_need_gold_amount));
                        mIsProcessing = false;

                        return;
                    }
                    // The bid is copied into both prices so whichever currency the type check
                    // below uses, it compares against the bid.
                    priceCoin = priceHeart;

                    if (priceCoin < 10) {
                        String msg = getString(R.string.error_auction_min_gold_amount);
                        MDialog.alert(getActivity(), msg);
                        mIsProcessing = false;

                        return;
                    } else if (priceCoin <= lastCoin) {
                        String msg = getString(R.string.error_auction_more_gold_amount);
                        MDialog.alert(getActivity(), msg);
                        mIsProcessing = false;

                        return;
                    }
                }
            }

            // Reverse auction repeats the empty, minimum and above-last-amount checks, then also
            // rejects a bid equal to any amount already in the item's list. Example: list [100,
            // 80] with a loaded amount of 70. A bid of 80 passes 80 > 70 but matches an existing
            // entry and is rejected, while 90 is accepted.
            if (mItem.getMethod().equalsIgnoreCase("AUCTION2")) { // 역경매
                String amountString = ((TextView) mView.findViewById(R.id.item_detail_auction_text)).getText().toString();

                if (amountString == null || amountString.isEmpty()) {
                    String msg = getString(R.string.error_auction_need_gold_amount);
                    MDialog.alert(getActivity(), msg);
                    mIsProcessing = false;

                    return;
                } else {
                    int lastCoin = mItemPrice;

                    try {
                        priceHeart = Integer.parseInt(amountString);
                    } catch (NumberFormatException e) {
                        // Not a plain number, or too large for an int: asked for again.
                        MDialog.alert(getActivity(), getString(R.string.error_auction_need_gold_amount));
                        mIsProcessing = false;

                        return;
                    }
                    priceCoin = priceHeart;

                    if (priceCoin < 10) {
                        String msg = getString(R.string.error_auction_min_gold_amount);
                        MDialog.alert(getActivity(), msg);
                        mIsProcessing = false;

                        return;
                    } else if (priceCoin <= lastCoin) {
                        String msg = getString(R.string.error_auction_more_gold_amount);
                        MDialog.alert(getActivity(), msg);
                        mIsProcessing = false;

                        return;
                    } else {
                        JSONArray array = mItem.getList();

                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                // optInt yields 0 for a missing or non-numeric entry, which can
                                // never match a bid that has already passed the minimum of 10.
                                int amount = array.optInt(i, 0);

                                if (amount == priceCoin) {
                                    String msg = getString(R.string.error_auction_more_gold_amount);
                                    MDialog.alert(getActivity(), msg);
                                    mIsProcessing = false;

                                    return;
                                }
                            }
                        }
                    }
                }
            }

            // COIN compares coins only, HEART compares hearts only, and BOTH checks hearts first
            // and then coins. When both balances are short, the heart message is shown. Each
            // failure message is formatted with the user's current balance of that currency.
            if (mItem.getType().equalsIgnoreCase("COIN")) {
                if (currentCoin >= priceCoin) {
                    startPurchase();
                } else {
                    String msg = getString(R.string.error_gold_amount);
                    msg = String.format(msg, currentCoin);

                    MDialog.alert(getActivity(), msg);
                    mIsProcessing = false;
                }
            } else if (mItem.getType().equalsIgnoreCase("HEART")) {
                if (currentHeart >= priceHeart) {
                    startPurchase();
                } else {
                    String msg = getString(R.string.error_heart_amount);
                    msg = String.format(msg, currentHeart);

                    MDialog.alert(getActivity(), msg);
                    mIsProcessing = false;
                }
            } else if (mItem.getType().equalsIgnoreCase("BOTH")) {
                if (currentHeart >= priceHeart) {
                    if (currentCoin >= priceCoin) {
                        startPurchase();
                    } else {
                        String msg = getString(R.string.error_gold_amount);
                        msg = String.format(msg, currentCoin);

                        MDialog.alert(getActivity(), msg);
                        mIsProcessing = false;
                    }
                } else {
                    String msg = getString(R.string.error_heart_amount);
                    msg = String.format(msg, currentHeart);

                    MDialog.alert(getActivity(), msg);
                    mIsProcessing = false;
                }
            }
        } else {
            // Items that are not for sale are refused before any price or bid is examined.
            String msg = getString(R.string.error_item_not_selling);
            MDialog.alert(getActivity(), msg);
            mIsProcessing = false;
        }
    }

    /**
     * Shows the non-cancellable progress dialog before anything else, so it also covers the time
     * spent in the writing screens started for items 5 and 7.
     */
    private void startPurchase() {
        showProgress(true);

        if (mItem.getMethod().equalsIgnoreCase("AUCTION") || mItem.getMethod().equalsIgnoreCase("AUCTION2")) {
            String amountString = ((TextView) mView.findViewById(R.id.item_detail_auction_text)).getText().toString();
            // This parse relies on checkPurchase having already parsed the same field
            // successfully. It writes the bid into the item so the purchase request carries it.
            int amount = Integer.parseInt(amountString);

            mItem.setAmount(amount);
        }

        // Items 5 and 7 first open a writing activity by class name, passing is_item and item_id
        // extras. The request codes 10101 and 10102 route the result back to onActivityResult.
        if (mItem.getId() == 5) { // 한마디 쓰기
            Intent intent = new Intent();
            intent.setClassName("com.peldenor.dongnaemon.android", "com.peldenor.dongnaemon.android.activity.SayWriteActivity");
            intent.putExtra("is_item", true);
            intent.putExtra("item_id", 5);

            startActivityForResult(intent, 10101);
        } else if (mItem.getId() == 7) { // 모임 만들기
            Intent intent = new Intent();
            intent.setClassName("com.peldenor.dongnaemon.android", "com.peldenor.dongnaemon.android.activity.MoimEditActivity");
            intent.putExtra("is_item", true);
            intent.putExtra("item_id", 7);

            startActivityForResult(intent, 10102);
        }
        else {
            processPurchase();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The purchase only continues when the returned intent carries result=true. No intent, no
        // result extra, or false each cancel the purchase, hide the dialog and re-enable the
        // button.
        if (requestCode == 10101) {
            if (data != null && data.hasExtra("result") && data.getBooleanExtra("result", false)) {
                processPurchase();
            } else {
                mIsProcessing = false;
                showProgress(false);

                String msg = getString(R.string.msg_item_purchase_canceled);
                MDialog.alert(getActivity(), msg);
            }
        }
        else if (requestCode == 10102) {
            if (data != null && data.hasExtra("result") && data.getBooleanExtra("result", false)) {
                processPurchase();
            } else {
                mIsProcessing = false;
                showProgress(false);

                String msg = getString(R.string.msg_item_purchase_canceled);
                MDialog.alert(getActivity(), msg);
            }
        }
    }

    /**
     * Sends the item, including any bid set in startPurchase, to the store. On success,
     * mIsProcessing stays set until the user confirms the alert. Confirming refreshes the heart
     * balance and closes the fragment, so the button stays blocked in between.
     */
    private void processPurchase() {
        StoreController.purchase(mItem, new ResponseCallback() {

            @Override
            public void onSuccess(Object data) {
                String msg = getString(R.string.msg_item_purchased);
                MDialog.alert(getActivity(), msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserController.updateHeart();

                        mIsProcessing = false;
                        finish();
                    }
                });

                // The progress dialog is hidden right after the success alert is shown, not when
                // the alert is confirmed.
                showProgress(false);
            }

            @Override
            public void onFail(String msg, int code) {
                MDialog.alert(getActivity(), msg);
                mIsProcessing = false;
                showProgress(false);
            }

            @Override
            public void onError(VolleyError error) {
                // A network error clears the busy state and dialog without showing any message.
                mIsProcessing = false;
                showProgress(false);
            }
        });
    }

    /**
     * The dialog is created lazily on the first call and reused afterwards. Setting it
     * non-cancellable keeps the user from dismissing it while the request runs.
     */
    private void showProgress(boolean show) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
        }

        if (show) {
            final String title = getString(R.string.msg_wait);
            final String msg = getString(R.string.msg_item_loading_purchase_result);

            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(msg);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);

            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Korean locales, either the bare language or Korea, show the base title, info and
     * description, and every other locale shows the En fields. The price line is only the coin
     * number for COIN and adds heart amounts for HEART and BOTH. Both locale branches of the price
     * text produce the same string.
     */
    private void updateUI() {
        Locale current = StringUtil.getLocale(getActivity());

        if (current.equals(Locale.KOREA) || current.equals(Locale.KOREAN)) { // 기본
            ((TextView) mView.findViewById(R.id.item_detail_title)).setText(mItem.getTitle());
            ((TextView) mView.findViewById(R.id.item_detail_info)).setText(mItem.getInfo());
            ((TextView) mView.findViewById(R.id.item_detail_desc)).setText(mItem.getDesc());
        } else { // 영어
            ((TextView) mView.findViewById(R.id.item_detail_title)).setText(mItem.getTitleEn());
            ((TextView) mView.findViewById(R.id.item_detail_info)).setText(mItem.getInfoEn());
            ((TextView) mView.findViewById(R.id.item_detail_desc)).setText(mItem.getDescEn());
        }

        // 가격 표시
        if (mItem.getType().equalsIgnoreCase("COIN")) { // 골드 구매
            ((TextView) mView.findViewById(R.id.item_detail_price)).setText(mItem.getPriceCoin() + "");
        } else if (mItem.getType().equalsIgnoreCase("HEART")) { // 하트 구매
            if (current.equals(Locale.KOREA) || current.equals(Locale.KOREAN)) { // 기본
                ((TextView) mView.findViewById(R.id.item_detail_price)).setText(mItem.getPriceHeart() + " ballon");
            } else { // 영어
                ((TextView) mView.findViewById(R.id.item_detail_price)).setText(mItem.getPriceHeart() + " ballon");
            }
        } else if (mItem.getType().equalsIgnoreCase("BOTH")) { // 골드 + 하트 구매
            if (current.equals(Locale.KOREA) || current.equals(Locale.KOREAN)) { // 기본
                ((TextView) mView.findViewById(R.id.item_detail_price)).setText(mItem.getPriceCoin() + " MON + " + mItem.getPriceHeart() + " ballon");
            } else { // 영어
                ((TextView) mView.findViewById(R.id.item_detail_price)).setText(mItem.getPriceCoin() + " MON + " + mItem.getPriceHeart() + " ballon");
            }
        }

        // 경매 레이아웃
        mView.findViewById(R.id.item_detail_auction_group).setVisibility(View.GONE);

        if (!mItem.getMethod().equalsIgnoreCase("BUY")) {
            if (mItem.getMethod().equalsIgnoreCase("AUCTION")) { // 경매
                mView.findViewById(R.id.item_detail_auction_group).setVisibility(View.VISIBLE);
                ((TextView) mView.findViewById(R.id.item_detail_auction_desc)).setText(R.string.txt_auction_desc);

                String msg = getString(R.string.msg_auction_current_gold);
                // The format string receives the item's current amount as its single argument.
                msg = String.format(msg, mItem.getAmount());

                ((TextView) mView.findViewById(R.id.item_detail_auction_amount)).setText(msg);
            }
            else if (mItem.getMethod().equalsIgnoreCase("AUCTION2")) { // 역경매
                mView.findViewById(R.id.item_detail_auction_group).setVisibility(View.VISIBLE);
                ((TextView) mView.findViewById(R.id.item_detail_auction_desc)).setText(R.string.txt_auction2_desc);

                // Builds one line per list entry, ranked from 1, and tags the line whose rank
                // equals the item's rank. Example: list [100, 80] with rank 2 gives two lines, and
                // only the second is tagged.
                JSONArray array = mItem.getList();
                int length = array.length();
                String ranks = "";

                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        int rank = i + 1;
                        int amount = array.optInt(i, 0);

                        ranks += rank + "위 : " + amount + " MON";

                        if (rank == mItem.getRank()) {
                            ranks += " [현재 순위]";
                        }

                        ranks += "\n";
                    }
                }

                ((TextView) mView.findViewById(R.id.item_detail_auction_amount)).setText(ranks);
            }
        }

        // 아이템 구매 상태 확인
        if (mItem.isPurchased()) {
            // A purchased item disables the button and shows the expiry line only when an expiry
            // text is present.
            mView.findViewById(R.id.item_detail_purchased_group).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.item_detail_btn_purchase).setEnabled(false);

            String expireAt = mItem.getExpireAt();

            if (expireAt != null && !expireAt.isEmpty()) {
                mView.findViewById(R.id.txt_detail_purchased_expire_at).setVisibility(View.VISIBLE);

                String msg = getString(R.string.msg_item_expire_at);
                msg = String.format(msg, expireAt);

                ((TextView) mView.findViewById(R.id.txt_detail_purchased_expire_at)).setText(msg);
            } else {
                mView.findViewById(R.id.txt_detail_purchased_expire_at).setVisibility(View.GONE);
            }
        } else {
            // An unpurchased item resets all three views, so none of the purchased state is left
            // showing.
            mView.findViewById(R.id.item_detail_purchased_group).setVisibility(View.GONE);
            mView.findViewById(R.id.item_detail_btn_purchase).setEnabled(true);
            mView.findViewById(R.id.txt_detail_purchased_expire_at).setVisibility(View.GONE);
        }
    }

    /**
     * Nothing on this screen is refreshed here; it is only drawn through updateUI after the item
     * loads.
     */
    @Override
    public void update() {

    }
}

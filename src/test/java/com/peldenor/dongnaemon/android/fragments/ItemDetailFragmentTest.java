/*
 * Exercises the item store and item detail screens against the stub server. Each test sets a
 * member's coins in the store, launches as that member, opens the store from the menu and taps an
 * item. It then checks the answer in the dialog, along with the store's coins, hearts, purchases,
 * items and bids, read under the store's lock. The helper open treats a filled title as the sign
 * that the item has loaded. The helper bid types an amount, taps purchase and confirms the dialog
 * that carries the expected text. Items that wrap another screen are followed into that activity,
 * and its result is handed back to main.
 */
package com.peldenor.dongnaemon.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.activity.MoimEditActivity;
import com.peldenor.dongnaemon.android.activity.SayWriteActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubserver.Store;

/** The item store and an item's detail: buying, bidding, and the items that wrap another screen. */
@Config(qualifiers = "ko-rKR")
public class ItemDetailFragmentTest extends AppTest {

    // The store shows the balance; an item bought with coins and a heart shows its price, counts down both, and then its expiry.
    @Test
    public void buyAnItemWithCoinsAndAHeart() throws Exception {
        Store.User me = member("me@example.com", "나");
        // Coins are set before launch, so the store screen shows 50 from the start.
        setCoins(me, 50);
        MainActivity main = launchAs(me);
        menuRow(main, R.string.mnu_item_store);
        View store = top(main).getView();
        assertEquals("50", text(store, R.id.item_store_current_amount));
        // Hearts are never set in this test, so 5 is the member's starting count.
        assertEquals("5", text(store, R.id.main_cnt_heart));

        View detail = open(main, R.id.item_store_item_6);
        assertEquals("골드 배지", text(detail, R.id.item_detail_title));
        // Item 6 costs 10 coins plus one heart, so after buying, 50 - 10 = 40 coins and 5 - 1 = 4
        // hearts are expected.
        assertEquals("10 MON + 1 ballon", text(detail, R.id.item_detail_price));
        assertEquals(View.GONE, detail.findViewById(R.id.item_detail_auction_group).getVisibility());
        detail.findViewById(R.id.item_detail_btn_purchase).performClick();
        ok(main.getString(R.string.msg_item_purchased));
        // The balance is read from the store view captured before the purchase, once the store
        // fragment is back on top.
        waitFor("the store's new balance", () -> top(main) instanceof ItemStoreFragment
                && text(store, R.id.item_store_current_amount).equals("40") && text(store, R.id.main_cnt_heart).equals("4"));
        String expiry;
        synchronized (server.store()) {
            assertEquals(40, me.coins);
            assertEquals(4, me.hearts);
            // The expiry the server stored is kept so it can be compared with the message on the
            // reopened detail.
            expiry = server.store().purchases.get(0).expireAt;
        }

        // Opening item 6 again shows the purchased state: the expiry line and a disabled purchase
        // button.
        detail = open(main, R.id.item_store_item_6);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.item_detail_purchased_group).getVisibility());
        assertEquals(main.getString(R.string.msg_item_expire_at, expiry), text(detail, R.id.txt_detail_purchased_expire_at));
        assertFalse(detail.findViewById(R.id.item_detail_btn_purchase).isEnabled());
    }

    // Auction rules: a bid is needed, of 10 or more, above the top bid and within the balance; a good bid becomes the top one.
    @Test
    public void auctionBids() throws Exception {
        Store.User me = member("me@example.com", "나");
        setCoins(me, 20);
        MainActivity main = launchAs(me);
        menuRow(main, R.string.mnu_item_store);
        View detail = open(main, R.id.item_store_item_4);
        // Item 4's top bid starts at 10, which sets the limits for the bids below.
        assertEquals(main.getString(R.string.msg_auction_current_gold, 10), text(detail, R.id.item_detail_auction_amount));
        // Traced with 20 coins and a top bid of 10. An empty field and a number beyond int range
        // both ask for an amount. A bid of 9 is below the minimum of 10, 10 is not above the top
        // bid, and 30 exceeds the balance of 20. Only 15 passes.
        bid(detail, "", main.getString(R.string.error_auction_need_gold_amount));
        bid(detail, "99999999999", main.getString(R.string.error_auction_need_gold_amount));
        bid(detail, "9", main.getString(R.string.error_auction_min_gold_amount));
        bid(detail, "10", main.getString(R.string.error_auction_more_gold_amount));
        bid(detail, "30", main.getString(R.string.error_gold_amount, 20));
        bid(detail, "15", main.getString(R.string.msg_item_purchased));
        synchronized (server.store()) {
            Store.Item auction = server.store().items.get(4);
            // After the bid, item 4 holds 15 with me as top bidder, and 20 - 15 = 5 coins remain.
            assertEquals(15, auction.amount);
            assertEquals(me.id, auction.topBidder);
            assertEquals(5, me.coins);
        }
    }

    // Item 5 wraps writing a say; once the say is written the bid goes through and the say goes on today's plaza.
    @Test
    public void anAuctionedSayIsWrittenThenBid() throws Exception {
        Store.User me = member("me@example.com", "나");
        setCoins(me, 20);
        MainActivity main = launchAs(me);
        menuRow(main, R.string.mnu_item_store);
        View detail = open(main, R.id.item_store_item_5);
        ((EditText) detail.findViewById(R.id.item_detail_auction_text)).setText("12");
        detail.findViewById(R.id.item_detail_btn_purchase).performClick();
        idle();
        // The purchase tap opens the say writer instead of buying at once, and its intent carries
        // is_item set to true.
        SayWriteActivity write = follow(main, SayWriteActivity.class);
        assertTrue(write.getIntent().getBooleanExtra("is_item", false));
        ((EditText) write.findViewById(R.id.txt_say_body)).setText("광장에 올릴 한마디");
        write.findViewById(R.id.btn_say_post).performClick();
        waitFor("the say to be written", write::isFinishing);
        // Handing the writer's result back to main is what makes the bid go through and brings up
        // the purchase dialog.
        returnResult(main, write);
        ok(main.getString(R.string.msg_item_purchased));
        synchronized (server.store()) {
            // Only one say is written in this test, so the first value is that say.
            Store.Say say = server.store().says.values().iterator().next();
            assertEquals(5, say.itemId);
            assertEquals(me.id, server.store().items.get(5).topBidder);
            // The say counts as on the plaza if any plaza entry points at its id.
            boolean onPlaza = false;
            for (Store.PlazaItem p : server.store().plaza.values()) {
                onPlaza |= p.sayId == say.id;
            }
            assertTrue(onPlaza);
        }
    }

    // Item 7 (reverse auction) refuses a bid equal to a ranked one; it wraps creating a moim, and leaving that screen cancels the bid.
    @Test
    public void aFeaturedMoimBidIsCanceledWithItsScreen() throws Exception {
        Store.User other = member("other@example.com", "이웃");
        setCoins(other, 50);
        // The other member bids 20 on item 7 through the server before me launches, so that bid
        // ranks first.
        server.post("/store/purchase", "user_id", "" + other.id, "item_id", "7", "amount", "20");
        Store.User me = member("me@example.com", "나");
        setCoins(me, 50);
        MainActivity main = launchAs(me);
        menuRow(main, R.string.mnu_item_store);
        View detail = open(main, R.id.item_store_item_7);
        assertEquals("1위 : 20 MON\n", text(detail, R.id.item_detail_auction_amount));
        // A bid equal to the ranked 20 is refused.
        bid(detail, "20", main.getString(R.string.error_auction_more_gold_amount));

        ((EditText) detail.findViewById(R.id.item_detail_auction_text)).setText("25");
        detail.findViewById(R.id.item_detail_btn_purchase).performClick();
        idle();
        MoimEditActivity edit = follow(main, MoimEditActivity.class);
        assertEquals(7, edit.getIntent().getIntExtra("item_id", 0));
        // Cancelling the moim screen finishes it, and its result handed back to main brings the
        // canceled message.
        edit.findViewById(R.id.btn_moim_edit_ab_cancel).performClick();
        assertTrue(edit.isFinishing());
        returnResult(main, edit);
        ok(main.getString(R.string.msg_item_purchase_canceled));
        synchronized (server.store()) {
            // No bid of mine is left on item 7, and my coins are still 50.
            assertFalse(server.store().items.get(7).bids.containsKey(me.id));
            assertEquals(50, me.coins);
        }
    }

    // Rules: an item off sale is refused on the screen; a balance spent elsewhere meanwhile is refused by the server.
    @Test
    public void itemsOffSaleAndBalancesSpentMeanwhile() throws Exception {
        Store.User me = member("me@example.com", "나");
        setCoins(me, 30);
        synchronized (server.store()) {
            // Item 2 is taken off sale in the store before launch, so the detail screen sees it
            // off sale.
            server.store().items.get(2).selling = false;
        }
        MainActivity main = launchAs(me);
        menuRow(main, R.string.mnu_item_store);
        View detail = open(main, R.id.item_store_item_2);
        detail.findViewById(R.id.item_detail_btn_purchase).performClick();
        ok(main.getString(R.string.error_item_not_selling));
        detail.findViewById(R.id.btn_item_detail_ab_back).performClick();
        // Lets the store screen come back on top before the next item is tapped.
        idle();

        detail = open(main, R.id.item_store_item_1);
        // Coins drop to 10 only after the detail has loaded, so the screen checks the older
        // balance and the refusal comes back from the server.
        setCoins(me, 10);
        detail.findViewById(R.id.item_detail_btn_purchase).performClick();
        ok("골드가 부족합니다. 현재 10골드를 가지고 있습니다.");
        synchronized (server.store()) {
            // Neither attempt left a purchase in the store.
            assertTrue(server.store().purchases.isEmpty());
        }
    }

    private void setCoins(Store.User u, int coins) {
        synchronized (server.store()) {
            u.coins = coins;
        }
    }

    /** Taps an item of the store and returns its detail once loaded. */
    private static View open(MainActivity main, int item) {
        top(main).getView().findViewById(item).performClick();
        // A non-empty title marks the detail as loaded. The view is returned only after that.
        waitFor("the item", () -> top(main) instanceof ItemDetailFragment
                && !text(top(main).getView(), R.id.item_detail_title).isEmpty());
        return top(main).getView();
    }

    /** Bids {@code amount} and confirms the dialog that answers. */
    private static void bid(View detail, String amount, String answer) {
        ((EditText) detail.findViewById(R.id.item_detail_auction_text)).setText(amount);
        detail.findViewById(R.id.item_detail_btn_purchase).performClick();
        ok(answer);
    }
}

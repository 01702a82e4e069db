package com.peldenor.dongnaemon.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import com.android.volley.RequestQueue;
import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.util.iab.IabHelper;
import com.peldenor.util.volley.MyVolley;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Set;

import stubserver.Store;

public class CoinStoreActivityTest extends AppTest {

    // The billing stand-in answers unpaid: the user is told and no coins come; paid (set by the test), the server credits the pack.
    @Test
    public void buyCoinsUnpaidThenPaid() throws Exception {
        Store.User me = member("me@example.com", "나");
        MainActivity main = launchAs(me);
        CoinStoreActivity store = openStore(main);
        click(store, R.id.coin_store_item_3);
        waitFor("the unpaid answer", () -> "결제되지 않았습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, store.findViewById(R.id.coin_store_loading).getVisibility());
        // The start of the purchase stays pending on the server.
        waitFor("the unpaid start", () -> paymentsPending() == 1);
        assertEquals(0, coins(me));
        // Volley holds back a request to the same address until the earlier one's answer is delivered.
        waitFor("the unpaid start answered", () -> inFlight().isEmpty());

        Field paid = IabHelper.class.getDeclaredField("paid");
        paid.setAccessible(true);
        paid.set(null, true);
        store.findViewById(R.id.coin_store_item_3).performClick();
        // The purchase screen of the store takes the user a while: its answer comes after the server saw the start.
        long end = System.currentTimeMillis() + 15000;
        while (paymentsPending() == 1) {
            if (System.currentTimeMillis() > end) {
                fail("the purchase start never reached the server");
            }
            Thread.sleep(20);
        }
        waitFor("the coins", () -> coins(me) == 50);
        assertEquals(1, paymentsPending());
        assertEquals(View.GONE, store.findViewById(R.id.coin_store_loading).getVisibility());
    }

    // A heart refill (store item 1) costs 10 coins and fills the hearts; the menu shows both counts.
    // The closed store leaves the event bus.
    @Test
    public void buyHeartsWithCoins() throws Exception {
        Store.User me = member("me@example.com", "나");
        synchronized (server.store()) {
            me.coins = 30;
            me.hearts = 2;
        }
        MainActivity main = launchAs(me);
        CoinStoreActivity store = openStore(main);
        click(store, R.id.coin_store_item_1);
        ok(store.getString(R.string.msg_purchase_complete));
        View menu = main.getSupportFragmentManager().findFragmentByTag("menu").getView();
        waitFor("the menu's counts", () -> text(menu, R.id.mnu_txt_coin).equals("20") && text(menu, R.id.mnu_txt_heart).equals("5"));
        synchronized (server.store()) {
            assertEquals(20, me.coins);
            assertEquals(5, me.hearts);
        }
        started.get(started.size() - 1).pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(store));
    }

    // Rules: the server refuses a refill when the hearts are full or the coins too few, and the user reads why.
    @Test
    public void heartRefillsRefused() throws Exception {
        Store.User me = member("me@example.com", "나");
        synchronized (server.store()) {
            me.coins = 30;
        }
        MainActivity main = launchAs(me);
        CoinStoreActivity store = openStore(main);
        click(store, R.id.coin_store_item_1);
        ok("하트가 이미 가득 찼습니다.");
        synchronized (server.store()) {
            me.coins = 5;
            me.hearts = 1;
        }
        click(store, R.id.coin_store_item_1);
        ok("골드가 부족합니다. 현재 5골드를 가지고 있습니다.");
        synchronized (server.store()) {
            assertEquals(5, me.coins);
            assertEquals(1, me.hearts);
            assertTrue(server.store().purchases.isEmpty());
        }
    }

    private CoinStoreActivity openStore(MainActivity main) {
        menuRow(main, R.string.mnu_coin_store);
        CoinStoreActivity store = follow(main, CoinStoreActivity.class);
        waitFor("the store", () -> store.findViewById(R.id.coin_store_loading).getVisibility() == View.GONE);
        return store;
    }

    private static Set<?> inFlight() {
        try {
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            return (Set<?>) current.get(MyVolley.getRequestQueue());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private int paymentsPending() {
        synchronized (server.store()) {
            return server.store().payments.size();
        }
    }

    private int coins(Store.User u) {
        synchronized (server.store()) {
            return u.coins;
        }
    }
}

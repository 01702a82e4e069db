/*
 * Drives the follow lists of the main screen against the stub server. Each test seeds members and
 * follow links through the server's endpoints or its store, launches the main activity as one
 * member, and reads the list the menu opens through its adapter. The helper open taps a menu row,
 * waits until the top fragment is a FollowListFragment whose mFa is set, then collects each row's
 * username. The helper row builds a fresh row view for a position. Reads and writes of store
 * fields sit in synchronized blocks on the store object.
 */
package com.peldenor.dongnaemon.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubserver.Store;

public class FollowListFragmentTest extends AppTest {

    // The friend, following and follower lists open from the menu with the people in them;
    // a row opens that person's profile.
    @Test
    public void friendFollowingAndFollowerListsFromTheMenu() throws Exception {
        Store.User me = member("me@example.com", "나에요");
        Store.User friend = member("friend@example.com", "친구사람");
        Store.User idol = member("idol@example.com", "스타");
        Store.User fan = member("fan@example.com", "팬이에요");
        // Each follow runs one way. Me and friend follow each other, so friend is the only mutual
        // one. Me also follows idol and fan follows me, which gives following [친구사람, 스타] and
        // followers [친구사람, 팬이에요] as asserted below.
        follows(me, friend);
        follows(friend, me);
        follows(me, idol);
        follows(fan, me);
        MainActivity main = launchAs(me);

        assertEquals("[친구사람]", open(main, R.string.mnu_friend).toString());
        // The title is read right after the friend list opens, before the next menu tap puts
        // another fragment on top.
        assertEquals("나의 친구", text(top(main).getView(), R.id.txt_follow_ab_title));
        assertEquals("[친구사람, 스타]", open(main, R.string.mnu_following).toString());
        assertEquals("[친구사람, 팬이에요]", open(main, R.string.mnu_follower).toString());
        assertEquals("나의 팔로워", text(top(main).getView(), R.id.txt_follow_ab_title));

        // Position 1 of the follower list is the fan, by the order asserted just above.
        row(main, 1).performClick();
        waitFor("the fan's profile", () -> top(main) instanceof ProfileFragment
                && text(top(main).getView(), R.id.profile_user_nickname).equals("팬이에요"));
    }

    // From a list: the row's button follows and then unfollows, as the server records.
    @Test
    public void followAndUnfollowFromAFollowerRow() throws Exception {
        Store.User me = member("me@example.com", "나에요");
        Store.User fan = member("fan@example.com", "팬이에요");
        follows(fan, me);
        MainActivity main = launchAs(me);
        // no friends yet: the list shows its empty row
        menuRow(main, R.string.mnu_friend);
        waitFor("the empty friend list", () -> top(main) instanceof FollowListFragment
                && ((FollowListFragment) top(main)).mFa != null);
        // With no mutual follows the adapter still reports one row, the placeholder, so a count of
        // 1 here means an empty list, not one friend.
        assertEquals(1, ((FollowListFragment) top(main)).mFa.getCount());
        assertEquals("아직 아무도 없습니다.", ((TextView) row(main, 0)).getText().toString());
        open(main, R.string.mnu_follower);

        // This button instance is kept across both clicks, so the text checks below read the same
        // view the click changed rather than a rebuilt row.
        View button = row(main, 0).findViewById(R.id.follow_list_item_btn_follow);
        assertEquals(main.getString(R.string.action_follow), text(row(main, 0), R.id.follow_list_item_btn_follow));
        button.performClick();
        ok("팬이에요님을 팔로우합니다.");
        assertEquals(main.getString(R.string.action_unfollow), ((TextView) button).getText().toString());
        // Checked under the store's lock, as every other store access in these tests is.
        synchronized (server.store()) {
            assertTrue(me.following.contains(fan.id));
        }
        button.performClick();
        ok("팬이에요님을 언팔로우했습니다.");
        assertEquals(main.getString(R.string.action_follow), ((TextView) button).getText().toString());
        synchronized (server.store()) {
            assertFalse(me.following.contains(fan.id));
        }
        // with the server out of reach a list opens with its empty row
        Fragment before = top(main);
        // The tap and the wait both run while the server is out of reach. The new list must still
        // set mFa and show its placeholder row.
        outOfReach(() -> {
            menuRow(main, R.string.mnu_following);
            waitFor("the following list", () -> top(main) != before && ((FollowListFragment) top(main)).mFa != null);
        });
        assertEquals("아직 아무도 없습니다.", ((TextView) row(main, 0)).getText().toString());
    }

    // Rule: following back a fan who is not in the lobby marks no lobby cell as a friend.
    @Test
    public void followingBackSomeoneOutsideTheLobbyLeavesItsCellsAlone() throws Exception {
        Store.User me = member("me@example.com", "나에요");
        Store store = server.store();
        // Thirty neighbours fill the lobby grid, and the wait below expects exactly these 30
        // cells.
        for (int i = 0; i < 30; i++) {
            store.createUser("n" + i + "@example.com", "secret1", "이웃" + i, "male", "1990-01-01");
        }
        Store.User fan = member("fan@example.com", "먼동네팬");
        synchronized (store) {
            // The test relies on this shift of the fan's town latitude to keep the fan out of the
            // grid's cells.
            fan.townLat += 1;
        }
        follows(fan, me);
        MainActivity main = launchAs(me);
        GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.main_tab1_grid)).getRefreshableView();
        // The grid is loaded before the follow-back, so any friend mark found later could only
        // come from that follow.
        waitFor("the lobby grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 30);

        open(main, R.string.mnu_follower);
        row(main, 0).findViewById(R.id.follow_list_item_btn_follow).performClick();
        ok("먼동네팬님을 팔로우합니다.");
        // Each cell is rebuilt from the adapter with no recycled view, so isFriend reflects the
        // adapter's data after the follow-back.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_item_image);
            assertFalse("no friend border on cell " + i, ((SquareImageView) cell).isFriend);
        }
    }

    // Rule: a list added with no enter animation loads all the same.
    @Test
    public void aListAddedWithoutAnAnimationLoads() throws Exception {
        Store.User me = member("me@example.com", "나에요");
        follows(member("fan@example.com", "팬이에요"), me);
        MainActivity main = launchAs(me);
        // The list is added with a plain add and commit and no custom animations. The wait expects
        // the fan who follows me as its first row.
        main.getSupportFragmentManager().beginTransaction()
                .add(R.id.main_frame, FollowListFragment.newInstance(me.id, 2)).commit();
        waitFor("the follower list", () -> top(main) instanceof FollowListFragment
                && ((FollowListFragment) top(main)).mFa != null);
        assertEquals("팬이에요", text(row(main, 0), R.id.follow_list_item_username));
    }

    // Rule: the tracking list opens only for a member who holds item 1.
    @Test
    public void trackingListNeedsItemOne() throws Exception {
        Store.User me = member("me@example.com", "나에요");
        Store.User visitor = member("visitor@example.com", "구경꾼");
        // Recording the visitor's view of my profile gives the tracking list its one expected
        // name.
        server.post("/user/profile", "user_id", "" + visitor.id, "profile_id", "" + me.id);
        MainActivity main = launchAs(me);

        menuRow(main, R.string.mnu_tracking);
        // Without item 1 the tap only brings a dialog, and the main fragment stays on top.
        ok(main.getString(R.string.error_tracking_item_required));
        assertTrue(top(main) instanceof MainFragment);

        Store store = server.store();
        synchronized (store) {
            // The purchase goes straight into the store with an expiry far ahead, so the same menu
            // tap now opens the list.
            Store.Purchase p = new Store.Purchase();
            p.userId = me.id;
            p.itemId = 1;
            p.method = "BUY";
            p.expireAt = "2999-01-01 00:00:00";
            store.purchases.add(p);
        }
        assertEquals("[구경꾼]", open(main, R.string.mnu_tracking).toString());
        assertEquals(main.getString(R.string.mnu_tracking), text(top(main).getView(), R.id.txt_follow_ab_title));
    }

    private void follows(Store.User from, Store.User to) {
        // Posts the follow with from as user_id and to as follow_id, so the server records it as
        // from following to.
        server.post("/user/follow", "user_id", "" + from.id, "follow_id", "" + to.id);
    }

    /** Taps the menu row; returns the nicknames in the list it opens. */
    private static List<String> open(MainActivity main, int menuTitle) {
        menuRow(main, menuTitle);
        // Waiting for mFa to be set makes sure the adapter exists before it is read. The wait
        // message names the menu's title.
        waitFor("the list of " + main.getString(menuTitle), () -> top(main) instanceof FollowListFragment
                && ((FollowListFragment) top(main)).mFa != null);
        List<String> names = new ArrayList<>();
        ListView list = (ListView) top(main).getView().findViewById(R.id.list_follow);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(row(main, i), R.id.follow_list_item_username));
        }
        return names;
    }

    private static View row(MainActivity main, int position) {
        ListView list = (ListView) top(main).getView().findViewById(R.id.list_follow);
        // Uses no convert view, so each call returns a new view bound to the adapter's current
        // data rather than the one on screen.
        return list.getAdapter().getView(position, null, list);
    }
}

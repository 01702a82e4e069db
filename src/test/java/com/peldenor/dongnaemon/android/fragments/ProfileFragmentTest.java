/*
 * Checks the profile screen, reached from the lobby grid, from the follower list, or added
 * directly. It covers the profile's fields, the photo viewer, and the follow and block buttons
 * with their effects on lobby cells and the feed. Setup edits Store.User objects under the store
 * lock or posts to the stub server. The say() helper logs the author in for a session before
 * posting. cell() finds a user's lobby cell by matching the adapter item's id and builds a fresh
 * view of it. openFromLobby() taps that cell and waits for the profile content, and feedHas()
 * scans the feed tab's adapter for a say body.
 */
package com.peldenor.dongnaemon.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.ImageViewActivity;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.model.Say;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;

import stubserver.Store;

public class ProfileFragmentTest extends AppTest {

    // A member taps a neighbour in the lobby grid and sees the neighbour's profile.
    @Test
    public void memberSeesANeighboursProfile() throws Exception {
        Store.User me = member("me@example.com", "나에요");
        Store.User other = member("other@example.com", "이웃사람");
        Store store = server.store();
        synchronized (store) {
            other.job = "요리사";
            other.text = "반가워요";
            // store.upload gives the neighbour a second photo, so the photo grid holds 2.
            other.img[1] = store.upload(new byte[]{4, 5});
            // 0.018 degrees of latitude is about 111 km × 0.018 ≈ 2.0 km, the distance checked
            // below.
            other.townLat += 0.018;
            // The neighbour follows me, which gives following "1" and follower "0".
            other.following.add(me.id);
        }
        say(other, "오늘 날씨 좋네요");
        MainActivity main = launchAs(me);
        View profile = openFromLobby(main, other);

        assertEquals("이웃사람", text(profile, R.id.profile_user_nickname));
        // Current year minus 1990, plus 1, so the birth year itself counts as age 1; startsWith
        // allows text after the number.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990 + 1;
        assertTrue(text(profile, R.id.profile_user_age).startsWith(age + ""));
        assertEquals(main.getString(R.string.txt_sex_female), text(profile, R.id.profile_user_sex));
        assertEquals("요리사", text(profile, R.id.profile_user_job));
        assertEquals("반가워요", text(profile, R.id.profile_user_text));
        assertEquals("서울특별시 중구 태평로1가", text(profile, R.id.profile_user_town));
        assertEquals("2.0km", text(profile, R.id.profile_user_distance));
        assertEquals("1", text(profile, R.id.profile_txt_following));
        assertEquals("0", text(profile, R.id.profile_txt_follower));
        assertEquals("1", text(profile, R.id.profile_cnt_today));
        assertEquals("1", text(profile, R.id.profile_cnt_total));
        assertEquals("오늘 날씨 좋네요", text(profile, R.id.profile_say_body));
        synchronized (store) {
            // Opening the profile records me as the neighbour's first visitor.
            assertEquals(me.id, (int) other.visitors.get(0));
        }

        GridView photos = (GridView) profile.findViewById(R.id.profile_grid_photos);
        assertEquals(2, photos.getAdapter().getCount());
        // Tapping the second photo starts ImageViewActivity with both images and current_item 1.
        photos.getAdapter().getView(1, null, photos).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, viewer.getStringArrayListExtra("images").size());
        assertEquals(1, viewer.getIntExtra("current_item", -1));
    }

    // Rules: a profile added with no enter animation loads all the same; a member with no birth
    // date shows no age, and the rest of the profile.
    @Test
    public void aProfileWithoutAnimationOrBirthDate() throws Exception {
        Store.User me = member("me@example.com", "나에요");
        Store.User other = member("other@example.com", "이웃사람");
        synchronized (server.store()) {
            other.dob = "";
            other.job = "요리사";
        }
        MainActivity main = launchAs(me);
        main.getSupportFragmentManager().beginTransaction()
                .add(R.id.main_frame, ProfileFragment.newInstance(other.id)).commit();
        waitFor("the profile", () -> top(main) instanceof ProfileFragment
                && top(main).getView().findViewById(R.id.profile_content).getVisibility() == View.VISIBLE);
        View profile = top(main).getView();
        assertEquals("이웃사람", text(profile, R.id.profile_user_nickname));
        // An empty dob leaves the age text empty while the other fields still load.
        assertEquals("", text(profile, R.id.profile_user_age));
        assertEquals("요리사", text(profile, R.id.profile_user_job));
    }

    // Following someone who follows back makes a friend; the lobby cell gets the friend
    // border, and unfollowing takes it away again.
    @Test
    public void followAndUnfollowFromAProfileMarkTheLobbyCell() throws Exception {
        Store.User me = member("me@example.com", "나에요");
        Store.User other = member("other@example.com", "이웃사람");
        // The neighbour already follows me, so my follow makes the pair mutual.
        server.post("/user/follow", "user_id", "" + other.id, "follow_id", "" + me.id);
        MainActivity main = launchAs(me);

        View profile = openFromLobby(main, other);
        assertEquals(main.getString(R.string.action_follow), text(profile, R.id.btn_profile_follow));
        click(main, R.id.btn_profile_follow);
        ok("이웃사람님을 팔로우합니다.");
        assertEquals(main.getString(R.string.action_unfollow), text(profile, R.id.btn_profile_follow));
        // My follow raises the neighbour's follower count to 1.
        assertEquals("1", text(profile, R.id.profile_txt_follower));
        synchronized (server.store()) {
            assertTrue(me.following.contains(other.id));
        }
        click(main, R.id.btn_profile_ab_back);
        waitFor("back in the lobby", () -> top(main) instanceof MainFragment);
        // The flags are read from a freshly built cell, so they reflect the lobby's reloaded data.
        assertTrue("friend and following", cell(main, other).isFriend && cell(main, other).isFollowing);

        profile = openFromLobby(main, other);
        assertEquals(main.getString(R.string.action_unfollow), text(profile, R.id.btn_profile_follow));
        click(main, R.id.btn_profile_follow);
        ok("이웃사람님을 언팔로우했습니다.");
        assertEquals("0", text(profile, R.id.profile_txt_follower));
        synchronized (server.store()) {
            assertFalse(me.following.contains(other.id));
        }
        click(main, R.id.btn_profile_ab_back);
        waitFor("back in the lobby", () -> top(main) instanceof MainFragment);
        SquareImageView cell = cell(main, other);
        assertFalse(cell.isFriend || cell.isFollowing);
    }

    // Blocking someone from their profile takes their says out of the feed; unblocking
    // from the profile lifts it.
    @Test
    public void blockAndUnblockFromAProfile() throws Exception {
        Store.User me = member("me@example.com", "나에요");
        Store.User other = member("other@example.com", "이웃사람");
        say(other, "차단될 소문");
        say(member("third@example.com", "셋째"), "남을 소문");
        MainActivity main = launchAs(me);
        TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
        // The feed tab is loaded once so feedHas has rows, then the lobby tab is restored for the
        // grid.
        tabs.setCurrentTab(1);
        waitFor("the say in the feed", () -> feedHas(main, "차단될 소문"));
        tabs.setCurrentTab(0);

        View profile = openFromLobby(main, other);
        click(main, R.id.btn_profile_block);
        ok("이웃사람님을 차단했습니다.");
        assertEquals(main.getString(R.string.action_unblock), text(profile, R.id.btn_profile_block));
        synchronized (server.store()) {
            assertTrue(me.blocked.contains(other.id));
        }
        // The neighbour's say leaves while the third member's stays, so the feed was reloaded
        // rather than emptied.
        waitFor("the say gone from the feed", () -> !feedHas(main, "차단될 소문") && feedHas(main, "남을 소문"));

        click(main, R.id.btn_profile_block);
        ok("이웃사람님의 차단을 해제했습니다.");
        assertEquals(main.getString(R.string.action_block), text(profile, R.id.btn_profile_block));
        synchronized (server.store()) {
            assertFalse(me.blocked.contains(other.id));
        }
        waitFor("the say back in the feed", () -> feedHas(main, "차단될 소문"));
    }

    // Rules: a blocked user can't be followed; without a profile photo of one's own,
    // following offers the profile editor instead; nothing reaches the server either way.
    @Test
    public void followNeedsAnUnblockedUserAndAPhotoOfOnesOwn() throws Exception {
        Store.User me = member("me@example.com", "나에요");
        Store.User blocked = member("blocked@example.com", "차단된이");
        Store.User other = member("other@example.com", "이웃사람");
        // The blocked member follows me first, so they stay reachable through my followers list.
        server.post("/user/follow", "user_id", "" + blocked.id, "follow_id", "" + me.id);
        server.post("/user/block", "user_id", "" + me.id, "block_id", "" + blocked.id);
        synchronized (server.store()) {
            // With no photo of my own, the follow and block gates below are also tested.
            me.img[0] = "";
        }
        MainActivity main = launchAs(me);

        // the blocked user is out of the lobby, but still among my followers
        menuRow(main, R.string.mnu_follower);
        // Waits until the list fragment's mFa is set; the only follower is at position 0.
        waitFor("my followers", () -> top(main) instanceof FollowListFragment
                && ((FollowListFragment) top(main)).mFa != null);
        ListView list = (ListView) top(main).getView().findViewById(R.id.list_follow);
        list.getAdapter().getView(0, null, list).performClick();
        waitFor("the blocked user's profile", () -> top(main) instanceof ProfileFragment
                && top(main).getView().findViewById(R.id.profile_content).getVisibility() == View.VISIBLE);
        click(main, R.id.btn_profile_follow);
        ok(main.getString(R.string.error_follow_blocked_user));
        click(main, R.id.btn_profile_ab_back);
        click(main, R.id.btn_follow_ab_back);

        openFromLobby(main, other);
        // Blocking also asks for a photo; declining keeps me.blocked at its single entry.
        click(main, R.id.btn_profile_block);
        press(dialogSaying(main.getString(R.string.msg_confirm_profile_portrait)), DialogInterface.BUTTON_NEGATIVE);
        click(main, R.id.btn_profile_follow);
        ok(main.getString(R.string.msg_confirm_profile_portrait));
        waitFor("the profile editor", () -> top(main) instanceof MyProfileEditFragment);
        synchronized (server.store()) {
            assertTrue(me.following.isEmpty());
            // Neither the declined block nor the follow reached the server.
            assertEquals(1, me.blocked.size());
        }
    }

    // Error path: a profile that can't be loaded (the member has left) says so and closes.
    @Test
    public void aProfileThatCannotBeLoadedClosesWithAnError() throws Exception {
        Store.User me = member("me@example.com", "나에요");
        Store.User other = member("other@example.com", "떠난사람");
        MainActivity main = launchAs(me);
        // The cell is taken while the member is still listed, then the member leaves before the
        // tap.
        SquareImageView cell = cell(main, other);
        server.post("/auth/leave", "user_id", "" + other.id, "user_pw", other.password);
        cell.performClick();
        // The error text ends with the id of the member that failed to load.
        ok(main.getString(R.string.error_loading_content) + " (id:" + other.id + ")");
        waitFor("back in the lobby", () -> top(main) instanceof MainFragment);
    }

    private void say(Store.User author, String body) throws Exception {
        // The login reply's session authorises the post; cid and did are sent blank.
        JSONObject login = server.post("/user/login", "email", author.email, "password", author.password, "cid", "", "did", "");
        server.post("/say/post", "email", author.email, "sess", login.getJSONObject("data").getString("sess"), "say_body", body);
    }

    private static GridView lobby(MainActivity main) {
        return ((PullToRefreshGridView) main.findViewById(R.id.main_tab1_grid)).getRefreshableView();
    }

    /** The lobby cell of this user, drawn from the grid's adapter. */
    private static SquareImageView cell(MainActivity main, Store.User user) throws Exception {
        GridView grid = lobby(main);
        // Waits until the grid's adapter has at least one item.
        waitFor("the lobby grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each adapter item is a JSONObject carrying the user's id.
            if (((JSONObject) grid.getAdapter().getItem(i)).getInt("id") == user.id) {
                return (SquareImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_item_image);
            }
        }
        throw new AssertionError(user.nickname + " not in the lobby");
    }

    /** Taps the user's cell in the lobby; returns the profile once it is loaded. */
    private static View openFromLobby(MainActivity main, Store.User user) throws Exception {
        cell(main, user).performClick();
        waitFor("the profile of " + user.nickname, () -> top(main) instanceof ProfileFragment
                && top(main).getView().findViewById(R.id.profile_content).getVisibility() == View.VISIBLE);
        return top(main).getView();
    }

    private static boolean feedHas(MainActivity main, String body) {
        // Only Say rows are compared; any other row type in the feed adapter is skipped.
        ListAdapter feed = ((PullToRefreshListView) main.findViewById(R.id.main_tab2_list)).getRefreshableView().getAdapter();
        for (int i = 0; i < feed.getCount(); i++) {
            Object row = feed.getItem(i);
            if (row instanceof Say && body.equals(((Say) row).getBody())) {
                return true;
            }
        }
        return false;
    }
}

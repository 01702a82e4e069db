/*
 * Drives the lobby's navigation panels against a stub server. Each test seeds members and their
 * follows, likes and comments through server.post. It then launches MainActivity as a member, taps
 * panel buttons, and checks rows, badges and which fragment sits on top. Server-side effects are
 * read back from server.store() while holding that store's lock. Screen changes are awaited with
 * waitFor rather than asserted at once. Rows come from the list adapter's getView with a null
 * convert view, so each check sees the adapter's current data, not a view laid out earlier.
 */
package com.peldenor.dongnaemon.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;

import org.junit.Test;

import stubserver.Store;

public class NavAlarmFragmentTest extends AppTest {

    // Likes and comments on my say show in the alarm panel; a tap opens the say and marks the alarm read;
    // the panel's badge stays cleared.
    @Test
    public void alarmPanel() throws Exception {
        // Three members: the liker and the commenter act on my say, which yields the two alarms
        // checked below.
        Store.User me = member("me@example.com", "나");
        Store.User liker = member("liker@example.com", "좋아요맨");
        Store.User commenter = member("commenter@example.com", "댓글러");
        // The say is posted with me.sess, so the login has to happen before the post.
        loggedInBefore(me.email, me.password);
        // The say id is read from the reply's data object; the like and the comment below refer to
        // it by that id, passed as a string.
        int say = server.post("/say/post", "email", me.email, "sess", me.sess, "say_body", "우리 동네 맛집")
                .getJSONObject("data").getInt("id");
        server.post("/say/like", "user_id", "" + liker.id, "say_id", "" + say);
        server.post("/say/comment/post", "user_id", "" + commenter.id, "say_id", "" + say, "comment_body", "저도 가봤어요");
        MainActivity main = launchAs(me);
        View root = main.getWindow().getDecorView();
        // One like plus one comment gives the badge count "2".
        waitFor("the alarm badge", () -> root.findViewById(R.id.main_badge_alarm).getVisibility() == View.VISIBLE);
        assertEquals("2", text(root, R.id.main_badge_alarm));

        click(main, R.id.btn_main_bell);
        ListView list = (ListView) top(main).getView().findViewById(R.id.alarms);
        // The comment was posted after the like, yet it sits at position 0, above the like at
        // position 1.
        waitFor("the alarms", () -> list.getVisibility() == View.VISIBLE && list.getCount() == 2);
        View comment = list.getAdapter().getView(0, null, list);
        View like = list.getAdapter().getView(1, null, list);
        assertEquals("댓글러님이 회원님의 소문에 댓글을 남겼습니다.", text(comment, R.id.alarm_list_text));
        assertEquals("좋아요맨님이 회원님의 소문을 좋아합니다.", text(like, R.id.alarm_list_text));
        // An unread row carries the ui_unread colour as a ColorDrawable background; a different
        // drawable type would fail the cast.
        assertEquals(main.getResources().getColor(R.color.ui_unread), ((ColorDrawable) like.getBackground()).getColor());
        // A like alarm hides the follow button, which the follower row in newFollowerPanel shows.
        assertEquals(View.GONE, like.findViewById(R.id.alarm_list_btn_follow).getVisibility());

        like.performClick();
        waitFor("the say", () -> top(main) instanceof SayDetailFragment);
        // A freshly built view at position 1 is now white, so the adapter's data changed, not only
        // the tapped view.
        assertEquals(Color.WHITE, ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());
        // Scans the store for the SAY_LIKE alarm under the store lock, and returns false while no
        // such alarm exists.
        waitFor("the server marks it read", () -> {
            synchronized (server.store()) {
                for (Store.Alarm a : server.store().alarms.values()) {
                    if (a.type.equals("SAY_LIKE")) {
                        return a.viewed;
                    }
                }
                return false;
            }
        });

        // Back in the lobby, the app comes back with a new follower: the bell's count stays cleared.
        server.post("/user/follow", "user_id", "" + liker.id, "follow_id", "" + me.id);
        // Two back presses unwind the say detail and then the alarm panel.
        main.onBackPressed();
        main.onBackPressed();
        waitFor("the lobby", () -> top(main) instanceof MainFragment);
        // Runs the first started activity through pause, stop, restart, start and resume, as if
        // the app went away and came back.
        started.get(0).pause().stop().restart().start().resume();
        // The user badge showing proves the refresh ran, so the alarm badge being GONE at that
        // point is a real check.
        waitFor("the user badge", () -> root.findViewById(R.id.main_badge_user).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.main_badge_alarm).getVisibility());
    }

    // A new follower shows in the user panel; I follow back from the row, and a tap opens the profile.
    @Test
    public void newFollowerPanel() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User fan = member("fan@example.com", "팬");
        // The follow exists before launch, so the user badge can show on the first load.
        server.post("/user/follow", "user_id", "" + fan.id, "follow_id", "" + me.id);
        MainActivity main = launchAs(me);
        View root = main.getWindow().getDecorView();
        waitFor("the user badge", () -> root.findViewById(R.id.main_badge_user).getVisibility() == View.VISIBLE);

        click(main, R.id.btn_main_user);
        ListView list = (ListView) top(main).getView().findViewById(R.id.nav_user_list);
        // isShown also requires every ancestor to be visible, so this waits for the panel itself
        // to be on screen.
        waitFor("the new follower", () -> list.isShown() && list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("팬님이 회원님을 팔로우합니다.", text(row, R.id.alarm_list_text));
        assertEquals(main.getString(R.string.action_follow), text(row, R.id.alarm_list_btn_follow));

        // The same row view then reads action_unfollow, so the click handler relabels the view
        // that was clicked.
        row.findViewById(R.id.alarm_list_btn_follow).performClick();
        ok(main.getString(R.string.msg_user_followed, "팬"));
        assertEquals(main.getString(R.string.action_unfollow), text(row, R.id.alarm_list_btn_follow));
        synchronized (server.store()) {
            // me is the shared Store.User object, so its following set is read under the store
            // lock.
            assertTrue(me.following.contains(fan.id));
        }

        row.performClick();
        waitFor("the follower's profile", () -> top(main) instanceof ProfileFragment);
    }

    // Rule: the user panel added with no enter animation loads all the same.
    @Test
    public void userPanelWithoutAnimationLoads() throws Exception {
        Store.User me = member("me@example.com", "나");
        server.post("/user/follow", "user_id", "" + member("fan@example.com", "팬").id, "follow_id", "" + me.id);
        MainActivity main = launchAs(me);
        // commitNow adds the panel at once without setCustomAnimations, so no enter animation ever
        // runs; the list must still fill in.
        main.getSupportFragmentManager().beginTransaction().add(R.id.main_frame, NavUserFragment.newInstance()).commitNow();
        ListView list = (ListView) top(main).getView().findViewById(R.id.nav_user_list);
        waitFor("the new follower", () -> list.isShown() && list.getCount() == 1);
    }

    // The header buttons of a panel switch to another panel, and a panel's own button closes it.
    @Test
    public void panelHeaderButtons() throws Exception {
        MainActivity main = launchAs(member("me@example.com", "나"));
        click(main, R.id.btn_main_user);
        // The header buttons are found in the top panel's own view, not in the lobby's.
        top(main).getView().findViewById(R.id.btn_main_bell).performClick();
        // idle lets the fragment transaction run before the top fragment is checked.
        idle();
        assertTrue(top(main) instanceof NavAlarmFragment);
        top(main).getView().findViewById(R.id.btn_main_message).performClick();
        idle();
        assertTrue(top(main) instanceof NavMessageFragment);
        // Tapping the message button while its own panel is open closes it and leaves MainFragment
        // on top.
        top(main).getView().findViewById(R.id.btn_main_message).performClick();
        idle();
        assertTrue(top(main) instanceof MainFragment);
    }
}

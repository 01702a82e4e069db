/*
 * These tests open a member's say history from their profile and page through it, with an
 * own-profile case at the end. The single test starts in the feed, goes into the neighbour's
 * profile and their say list, and checks paging, likes carried over and a new like. It then backs
 * out and opens my own list. The history helper waits for the profile type given, taps its
 * latest-say group and returns the list of the SayListFragment now on top.
 */
package com.peldenor.dongnaemon.android.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.model.Say;

import org.junit.Test;

import stubserver.Store;

public class SayListFragmentTest extends SayTestBase {

    // A neighbour's says open from their profile and page by the last id, with the viewer's likes; a like shows on the row;
    // one's own says open from one's own profile.
    @Test
    public void sayHistoryFromAProfileAndFromOnesOwn() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User author = member("author@example.com", "글쓴이");
        Store.Say liked = null;
        for (int i = 1; i <= 21; i++) {
            Store.Say s = say(author, "소문 " + i);
            // The liked variable ends as say 20 of the 21.
            liked = i == 20 ? s : liked;
        }
        server.post("/say/like", "user_id", "" + me.id, "say_id", "" + liked.id);
        say(me, "내 소문");
        MainActivity main = launchAs(me);
        // The feed's first page holds 20 of the 22 says.
        ListView feed = feed(main, 20);

        // Row 0 is my own say, posted last, so row 1 is the neighbour's newest, "소문 21".
        row(feed, 1).findViewById(R.id.say_list_username).performClick();
        ListView list = history(main, ProfileFragment.class, R.id.profile_say_group);
        waitFor("the first page", () -> list.getCount() == 20 && !list.isLayoutRequested());
        // Selecting the last of the 20 rows loads the next page, which adds only "소문 1".
        list.setSelection(19);
        waitFor("the next page", () -> list.getCount() == 21);
        // Item i is "소문 (21 − i)": i = 0 gives 21 and i = 20 gives 1.
        for (int i = 0; i < 21; i++) {
            assertEquals("소문 " + (21 - i), ((Say) list.getAdapter().getItem(i)).getBody());
        }
        list.setSelection(0);
        waitFor("the top row", () -> !list.isLayoutRequested() && list.getFirstVisiblePosition() == 0);
        assertEquals(main.getString(R.string.action_unlike), text(list.getChildAt(1), R.id.say_list_btn_like_text));
        // Child 0 is "소문 21", which nobody has liked yet, so its count goes from 0 to 1.
        list.getChildAt(0).findViewById(R.id.say_list_btn_like).performClick();
        waitFor("the like", () -> text(list.getChildAt(0), R.id.say_list_item_like_cnt).equals("1"));
        assertEquals(main.getString(R.string.action_unlike), text(list.getChildAt(0), R.id.say_list_btn_like_text));

        top(main).getView().findViewById(R.id.btn_say_list_ab_back).performClick();
        // The first back leaves the say list and this one leaves the profile.
        main.onBackPressed();
        waitFor("back in the lobby", () -> top(main) instanceof MainFragment);
        // Row 0 is my own say, so its name opens my profile instead.
        row(feed, 0).findViewById(R.id.say_list_username).performClick();
        ListView mine = history(main, MyProfileFragment.class, R.id.myprofile_say_group);
        waitFor("my says", () -> mine.getCount() == 1);
        assertEquals("내 소문", ((Say) mine.getAdapter().getItem(0)).getBody());
    }

    /** Waits for the profile of this kind to show its latest say, taps it and returns the say list. */
    private static ListView history(MainActivity main, Class<?> profile, int sayGroup) {
        // The null check keeps the lookup from running before the fragment on top has a view.
        waitFor("the profile's latest say", () -> profile.isInstance(top(main)) && top(main).getView() != null
                && top(main).getView().findViewById(sayGroup).getVisibility() == View.VISIBLE);
        top(main).getView().findViewById(sayGroup).performClick();
        waitFor("the say list", () -> top(main) instanceof SayListFragment);
        return (ListView) top(main).getView().findViewById(R.id.say_list_list);
    }
}

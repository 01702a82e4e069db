/*
 * Drives the moim tab and the moim detail screen of MainActivity against the stub server. Each
 * test first writes its users, moims, attendances and comments to the server. It then launches the
 * activity as a guest or as a member, taps views and waits for the asynchronous replies.
 * Assertions cover both what the screen shows and what the server's store now holds. Direct reads
 * and changes of the store's collections happen inside synchronized blocks on the store.
 */
package com.peldenor.dongnaemon.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.model.Moim;

import org.junit.Test;

import java.net.URL;
import java.util.Scanner;

import stubserver.Store;

public class MoimDetailFragmentTest extends MoimTestBase {

    // A store moim heads the featured pager; the list pages past 15 moims; a guest's tap asks for a login.
    @Test
    public void featuredPagerAndPagedListAskGuestsToLogIn() throws Exception {
        // Sixteen moims two days out plus one store moim make 17 in all, more than the 15 that the
        // list's first page shows, so a second page has to be fetched.
        Store.User owner = member("owner@example.com", "모임장");
        for (int i = 0; i <= 15; i++) {
            moim(owner, "모임 " + i, hoursFromNow(48), 5);
        }
        // substring(0, 11) keeps the date and its trailing space, so "2030-05-04 19:30:00" would
        // become "2030-05-04 12:00:00"; the store_id pair goes in through moim()'s extra
        // parameters and makes this the one moim in the featured pager.
        moim(owner, "매장 모임", hoursFromNow(24).substring(0, 11) + "12:00:00", 5, "store_id", "1");
        MainActivity main = launch();
        // Only the first page of 15 is shown at launch; moimTab also waits until no layout is
        // pending, so rows can be read right after.
        ListView list = moimTab(main, 15);
        assertEquals(View.GONE, main.findViewById(R.id.main_loading_tab4).getVisibility());
        View page = featured(main, 1).getChildAt(0);
        assertEquals("매장 모임", text(page, R.id.moim_pager_item_txt_title));
        assertEquals("10%", text(page, R.id.moim_pager_item_txt_rate));
        // The store moim, a day sooner than the rest, also heads the list itself, not just the
        // pager.
        assertEquals("매장 모임", ((Moim) moims(list).getItem(0)).getTitle());

        // Positions passed to setSelection count the header views, so this selects the 15th moim,
        // the end of the first page, which brings on the next page; the wait passes once both
        // remaining moims are appended.
        list.setSelection(list.getHeaderViewsCount() + 14);
        waitFor("the next page", () -> moims(list).getCount() == 17);
        // Index 16 is the last of 17; getView builds the row fresh, so the check does not depend
        // on which rows are laid out. The owner is the one attendee, hence "1 / 5".
        View last = moims(list).getView(16, null, list);
        assertEquals("모임 0", text(last, R.id.moim_list_item_txt_title));
        assertEquals("1 / 5", text(last, R.id.moim_list_item_txt_cnt_attendee));

        // For a guest, each of the three taps (featured page, list row, post button) must raise
        // the same login prompt, and declining it with the negative button must leave the main
        // fragment on top.
        String prompt = main.getString(R.string.msg_login_required);
        page.performClick();
        press(dialogSaying(prompt), DialogInterface.BUTTON_NEGATIVE);
        last.performClick();
        press(dialogSaying(prompt), DialogInterface.BUTTON_NEGATIVE);
        click(main, R.id.btn_main_moim_post);
        press(dialogSaying(prompt), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(top(main) instanceof MainFragment);
    }

    // Featured pages keep their own moim's counts after attending and commenting, whichever page is shown.
    @Test
    public void featuredPagesKeepTheirOwnCounts() throws Exception {
        Store.User owner = member("owner@example.com", "모임장");
        // Five item moims, 25 to 29 hours out, all featured; the pager shows at most four pages at
        // once, so jumping to the last one (index 4) without animation changes which pages are its
        // children.
        for (int i = 1; i <= 5; i++) {
            moim(owner, "추천 " + i, hoursFromNow(24 + i), 5, "item_id", "7");
        }
        MainActivity main = launchAs(member("me@example.com", "나"));
        moimTab(main, 5);
        ViewPager pager = featured(main, 5);
        pager.setCurrentItem(4, false);
        // Lets the jump's layout finish before page() searches the on-screen children by title.
        idle();
        View detail = openMoim(main, page(pager, "추천 4"));
        detail.findViewById(R.id.btn_moim_join).performClick();
        // The owner already counts as one attendee, so my joining turns 1 / 5 into 2 / 5.
        waitFor("me attending", () -> text(detail, R.id.moim_detail_txt_cnt_attendee).equals("2 / 5"));
        ((EditText) detail.findViewById(R.id.moim_detail_txt_post_body)).setText("저도 가요");
        detail.findViewById(R.id.moim_detail_btn_post_comment).performClick();
        waitFor("my comment", () -> text(detail, R.id.moim_detail_info_txt_cnt_comment).equals("1"));
        detail.findViewById(R.id.btn_moim_detail_ab_back).performClick();
        idle();
        // Back on the pager, only 추천 4's page shows the new counts; its neighbour 추천 3 still shows
        // one attendee and no comments, so each page is bound to its own moim and not to whichever
        // one was opened.
        assertEquals("2 / 5", text(page(pager, "추천 4"), R.id.moim_pager_item_txt_cnt_attendee));
        assertEquals("1", text(page(pager, "추천 4"), R.id.moim_pager_item_txt_cnt_comment));
        assertEquals("1 / 5", text(page(pager, "추천 3"), R.id.moim_pager_item_txt_cnt_attendee));
        assertEquals("0", text(page(pager, "추천 3"), R.id.moim_pager_item_txt_cnt_comment));
    }

    // Before its moim has come (as the detail slides in) its map does nothing and a comment still posts.
    @Test
    public void theDetailBeforeItsMoimHasCome() throws Exception {
        moim(member("owner@example.com", "모임장"), "등산 모임", hoursFromNow(24), 5);
        MainActivity main = launchAs(member("me@example.com", "나"));
        // The row is tapped without openMoim, so the detail view is taken while its moim is still
        // loading.
        row(moimTab(main, 1), 0).performClick();
        View early = top(main).getView();
        // With no moim loaded yet, tapping the map starts no activity.
        early.findViewById(R.id.moim_detail_img_map).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        EditText box = (EditText) early.findViewById(R.id.moim_detail_txt_post_body);
        box.setText("먼저 왔어요");
        // The comment is sent before the moim arrives; the wait needs the title filled in, the box
        // emptied and at least one comment row, and the last row must then be this comment.
        early.findViewById(R.id.moim_detail_btn_post_comment).performClick();
        LinearLayout comments = (LinearLayout) early.findViewById(R.id.moim_detail_comments);
        waitFor("the moim and my comment", () -> "등산 모임".equals(text(early, R.id.moim_detail_txt_title))
                && box.length() == 0 && comments.getChildCount() > 0);
        assertEquals("먼저 왔어요", text(comments.getChildAt(comments.getChildCount() - 1), R.id.moim_detail_comment_list_body));
    }

    // A moim gone before its detail loads shows the error and the detail closes.
    @Test
    public void aMoimGoneBeforeItLoadsShowsTheError() throws Exception {
        Store.Moim m = moim(member("owner@example.com", "모임장"), "취소된 모임", hoursFromNow(24), 5);
        MainActivity main = launchAs(member("me@example.com", "나"));
        // The row is fetched first so it is still on screen after the moim is removed from the
        // store behind the list's back.
        View row = row(moimTab(main, 1), 0);
        synchronized (server.store()) {
            server.store().moims.remove(m.id);
        }
        row.performClick();
        // The error text ends with the missing moim's id in parentheses, e.g. "(error no: 3)" for
        // id 3; once it is acknowledged the detail must pop back to the main fragment.
        ok(main.getString(R.string.error_loading_moim) + " (error no: " + m.id + ")");
        waitFor("the detail to close", () -> top(main) instanceof MainFragment);
    }

    // A moim shows its photos, place, 24-hour time, price, attendees and newest comments, older ones
    // on demand after a comment too; someone else's moim has no edit button.
    @Test
    public void aMoimShowsItsDetailsAttendeesAndComments() throws Exception {
        Store.User owner = member("owner@example.com", "모임장");
        // A fixed date keeps the formatted text stable: 2030-05-04 is a Saturday, so it must read
        // "05/04 토 19:30". img_2 adds a second photo to the img_1 that moim() always sends, giving
        // the photo pager 2 pages.
        Store.Moim m = moim(owner, "한강 산책", "2030-05-04 19:30:00", 5, "img_2", server.store().upload(new byte[]{8}));
        Store.User fan = member("fan@example.com", "참석자");
        // The fan attends through the server, making 2 of 5 with the owner, and then writes 25
        // comments, "댓글 1" to "댓글 25".
        server.post("/moim/attend", "user_id", "" + fan.id, "moim_id", "" + m.id);
        for (int i = 1; i <= 25; i++) {
            server.post("/moim/comment/post", "user_id", "" + fan.id, "moim_id", "" + m.id, "comment_body", "댓글 " + i);
        }
        MainActivity main = launchAs(member("me@example.com", "나"));
        View detail = openMoim(main, row(moimTab(main, 1), 0));
        assertEquals("한강 산책 내용", text(detail, R.id.moim_detail_txt_content));
        // The content, address and price come from moim()'s defaults; price_orig 10000 is shown
        // grouped as "10,000원".
        assertEquals("서울특별시 중구 태평로1가", text(detail, R.id.moim_detail_txt_location));
        assertEquals("05/04 토 19:30", text(detail, R.id.moim_detail_txt_datetime));
        assertEquals("10,000원", text(detail, R.id.moim_detail_txt_price_discount));
        assertEquals("2 / 5", text(detail, R.id.moim_detail_txt_cnt_attendee));
        assertEquals("25", text(detail, R.id.moim_detail_info_txt_cnt_comment));
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.moim_detail_photo_pager)).getAdapter().getCount());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_moim_detail_ab_edit).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.moim_detail_txt_passed).getVisibility());
        GridView attendees = (GridView) detail.findViewById(R.id.moim_detail_attend_list);
        // The grid holds the two attendees plus one chevron cell, hence 3.
        waitFor("the attendees and the chevron", () -> attendees.getAdapter().getCount() == 3);

        LinearLayout comments = (LinearLayout) detail.findViewById(R.id.moim_detail_comments);
        // Only the newest 20 comments load at first, oldest on top: of 25 that is 댓글 6 through 댓글
        // 25.
        waitFor("the newest comments", () -> comments.getChildCount() == 20);
        assertEquals("댓글 6", text(comments.getChildAt(0), R.id.moim_detail_comment_list_body));
        assertEquals("댓글 25", text(comments.getChildAt(19), R.id.moim_detail_comment_list_body));
        assertEquals("참석자", text(comments.getChildAt(19), R.id.moim_detail_comment_list_username));
        ((EditText) detail.findViewById(R.id.moim_detail_txt_post_body)).setText("새 댓글");
        detail.findViewById(R.id.moim_detail_btn_post_comment).performClick();
        // My comment is appended at the bottom, making 21 without reloading the others.
        waitFor("my comment", () -> comments.getChildCount() == 21);
        // Loading older comments puts the remaining five, 댓글 1 to 댓글 5, on top for 26 rows with
        // mine still last; with none left, the load button hides.
        detail.findViewById(R.id.moim_detail_comment_btn_load).performClick();
        waitFor("the older comments", () -> comments.getChildCount() > 21);
        assertEquals(26, comments.getChildCount());
        assertEquals("댓글 1", text(comments.getChildAt(0), R.id.moim_detail_comment_list_body));
        assertEquals("새 댓글", text(comments.getChildAt(25), R.id.moim_detail_comment_list_body));
        assertEquals(View.GONE, detail.findViewById(R.id.moim_detail_comment_btn_load).getVisibility());
    }

    // Attending shows at once on the detail and in the list; the chevron lists everyone
    // attending; leaving undoes it.
    @Test
    public void attendSeeTheAttendeesAndLeave() throws Exception {
        Store.User owner = member("owner@example.com", "모임장");
        // A second moim shows that only the joined moim's row changes; 독서 모임, a day sooner, is row
        // 0 and allows 3 attendees.
        moim(owner, "다른 모임", hoursFromNow(48), 4);
        Store.Moim m = moim(owner, "독서 모임", hoursFromNow(24), 3);
        Store.User me = member("me@example.com", "나");
        MainActivity main = launchAs(me);
        ListView list = moimTab(main, 2);
        View detail = openMoim(main, row(list, 0));
        Button join = (Button) detail.findViewById(R.id.btn_moim_join);
        assertEquals(main.getString(R.string.action_moim_attend), join.getText().toString());
        // One button toggles: its label goes from attend to leave on joining and back again on
        // leaving.
        join.performClick();
        waitFor("me attending", () -> text(detail, R.id.moim_detail_txt_cnt_attendee).equals("2 / 3"));
        assertEquals(main.getString(R.string.action_moim_leave), join.getText().toString());
        // The list row is updated along with the detail, while the other moim's row stays at 1 /
        // 4.
        assertEquals("2 / 3", text(row(list, 0), R.id.moim_list_item_txt_cnt_attendee));
        assertEquals("1 / 4", text(row(list, 1), R.id.moim_list_item_txt_cnt_attendee));
        synchronized (server.store()) {
            assertTrue(m.attendees.contains(me.id));
        }

        GridView attendees = (GridView) detail.findViewById(R.id.moim_detail_attend_list);
        // Owner, me and the chevron cell make 3; the chevron at index 2 opens the full attendee
        // list, in which the owner comes before me.
        waitFor("me in the grid", () -> attendees.getAdapter().getCount() == 3);
        attendees.getAdapter().getView(2, null, attendees).performClick();
        waitFor("the attendee list", () -> top(main) instanceof MoimAttendeeListFragment);
        ListView people = (ListView) top(main).getView().findViewById(R.id.moim_attendee_list);
        waitFor("both attendees", () -> people.getAdapter().getCount() == 2);
        assertEquals("모임장", text(people.getAdapter().getView(0, null, people), R.id.say_like_list_item_username));
        assertEquals("나", text(people.getAdapter().getView(1, null, people), R.id.say_like_list_item_username));
        top(main).getView().findViewById(R.id.moim_attendee_list_btn_ab_back).performClick();
        idle();

        // Pressing the same button again leaves: the counts drop back to 1 / 3 on both screens and
        // the store no longer lists me.
        join.performClick();
        waitFor("me gone", () -> text(detail, R.id.moim_detail_txt_cnt_attendee).equals("1 / 3"));
        assertEquals(main.getString(R.string.action_moim_attend), join.getText().toString());
        assertEquals("1 / 3", text(row(list, 0), R.id.moim_list_item_txt_cnt_attendee));
        synchronized (server.store()) {
            assertFalse(m.attendees.contains(me.id));
        }
    }

    // A comment is posted and counted; one's own is deleted, someone else's reported.
    @Test
    public void commentDeleteOwnAndReportAnothers() throws Exception {
        Store.User owner = member("owner@example.com", "모임장");
        Store.Moim m = moim(owner, "등산 모임", hoursFromNow(24), 5);
        // The owner's comment is written through the server; its id, read from the reply's data
        // object, is what the store and the report are checked against later.
        int theirs = server.post("/moim/comment/post", "user_id", "" + owner.id, "moim_id", "" + m.id,
                "comment_body", "어서 오세요").getJSONObject("data").getInt("id");
        Store.User me = member("me@example.com", "나");
        MainActivity main = launchAs(me);
        View detail = openMoim(main, row(moimTab(main, 1), 0));
        LinearLayout comments = (LinearLayout) detail.findViewById(R.id.moim_detail_comments);
        waitFor("their comment", () -> comments.getChildCount() == 1);

        EditText box = (EditText) detail.findViewById(R.id.moim_detail_txt_post_body);
        StringBuilder tooLong = new StringBuilder();
        // 501 characters must be refused with the too-long error, and nothing is posted.
        for (int i = 0; i < 501; i++) {
            tooLong.append('말');
        }
        box.setText(tooLong);
        detail.findViewById(R.id.moim_detail_btn_post_comment).performClick();
        ok(main.getString(R.string.error_comment_too_long));
        // Leading and trailing spaces are trimmed, so the row shows "저도 갈게요"; the count goes to 2
        // and the box is emptied.
        box.setText("  저도 갈게요 ");
        detail.findViewById(R.id.moim_detail_btn_post_comment).performClick();
        waitFor("my comment", () -> comments.getChildCount() == 2);
        assertEquals("저도 갈게요", text(comments.getChildAt(1), R.id.moim_detail_comment_list_body));
        assertEquals("2", text(detail, R.id.moim_detail_info_txt_cnt_comment));
        assertEquals("", text(detail, R.id.moim_detail_txt_post_body));

        // On one's own comment the first item of the report button's menu is delete; confirming it
        // removes the row and the stored comment, leaving only the owner's.
        comments.getChildAt(1).findViewById(R.id.moim_detail_comment_btn_report).performClick();
        choose(0, main.getString(R.string.action_delete));
        ok(main.getString(R.string.msg_confirm_delete));
        waitFor("my comment gone", () -> comments.getChildCount() == 1);
        assertEquals("1", text(detail, R.id.moim_detail_info_txt_cnt_comment));
        synchronized (server.store()) {
            assertEquals(1, server.store().comments.size());
            assertTrue(server.store().comments.containsKey(theirs));
        }

        // On someone else's comment the first item is report; after confirming, the reported
        // message appears and the store holds a COMMENT report naming that comment and me.
        comments.getChildAt(0).findViewById(R.id.moim_detail_comment_btn_report).performClick();
        choose(0, main.getString(R.string.action_report));
        ok(main.getString(R.string.msg_confirm_report));
        dialogSaying(main.getString(R.string.msg_reported));
        synchronized (server.store()) {
            Store.Report r = server.store().reports.get(0);
            assertEquals("COMMENT", r.target);
            assertEquals(theirs, r.targetId);
            assertEquals(me.id, r.userId);
        }
    }

    // The place opens in a map app; a store moim opens its store's page.
    @Test
    public void openThePlaceOnAMapAndTheStorePage() throws Exception {
        // Tomorrow's date at 15:00 with store_id 1 makes this a store moim.
        moim(member("owner@example.com", "모임장"), "카페 모임", hoursFromNow(24).substring(0, 11) + "15:00:00", 5, "store_id", "1");
        MainActivity main = launchAs(member("me@example.com", "나"));
        ListView list = moimTab(main, 1);
        featured(main, 1);
        View detail = openMoim(main, row(list, 0));
        assertEquals("10%", text(detail, R.id.moim_detail_txt_rate));

        // The map intent is a VIEW whose query holds the moim's coordinates written to six
        // decimals, 37.5663 becoming 37.566300.
        detail.findViewById(R.id.moim_detail_img_map).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("https://maps.google.com/maps?q=37.566300,126.977900", map.getDataString());

        // The store button opens the store fragment, whose web view loads the page for store 1 and
        // hides its select button.
        detail.findViewById(R.id.moim_detail_btn_store).performClick();
        waitFor("the store page", () -> top(main) instanceof MoimStoreDetailFragment);
        View store = top(main).getView();
        WebView page = (WebView) store.findViewById(R.id.moim_store_detail_webview);
        assertEquals("http://203.0.113.10:31000/webview/moim/store?id=1", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, store.findViewById(R.id.moim_store_detail_btn_select).getVisibility());
        // The loaded page is fetched again straight from the stub server and read whole with the
        // \A delimiter, to check that it holds the store's address.
        try (Scanner html = new Scanner(new URL(shadowOf(page).getLastLoadedUrl()).openStream(), "UTF-8")) {
            assertTrue(html.useDelimiter("\\A").next().contains("서울특별시 중구 세종대로 110"));
        }
        // Back from the store page returns to the moim detail, not the main screen.
        store.findViewById(R.id.btn_moim_store_detail_ab_back).performClick();
        idle();
        assertTrue(top(main) instanceof MoimDetailFragment);
    }

    // A past moim is marked, greyed in the list and can't be joined; nor can a full one.
    @Test
    public void pastAndFullMoimsCantBeJoined() throws Exception {
        Store.User owner = member("owner@example.com", "모임장");
        // One moim a day past, and one that is full: its max of 2 is reached by the owner plus the
        // fan.
        moim(owner, "지난 모임", hoursFromNow(-24), 5);
        Store.Moim full = moim(owner, "꽉 찬 모임", hoursFromNow(24), 2);
        server.post("/moim/attend", "user_id", "" + member("fan@example.com", "참석자").id, "moim_id", "" + full.id);
        MainActivity main = launchAs(member("me@example.com", "나"));
        ListView list = moimTab(main, 2);
        // Row 1 is the past moim, its title in dark grey; row 0, the full one, is not grey.
        int grey = main.getResources().getColor(R.color.darkgray);
        assertEquals(grey, ((TextView) row(list, 1).findViewById(R.id.moim_list_item_txt_title)).getCurrentTextColor());
        assertFalse(grey == ((TextView) row(list, 0).findViewById(R.id.moim_list_item_txt_title)).getCurrentTextColor());

        // The past moim shows the passed marker and disables joining; the full one disables
        // joining without the marker.
        View past = openMoim(main, row(list, 1));
        assertEquals(View.VISIBLE, past.findViewById(R.id.moim_detail_txt_passed).getVisibility());
        assertFalse(past.findViewById(R.id.btn_moim_join).isEnabled());
        past.findViewById(R.id.btn_moim_detail_ab_back).performClick();
        idle();
        View detail = openMoim(main, row(list, 0));
        assertEquals("2 / 2", text(detail, R.id.moim_detail_txt_cnt_attendee));
        assertEquals(View.GONE, detail.findViewById(R.id.moim_detail_txt_passed).getVisibility());
        assertFalse(detail.findViewById(R.id.btn_moim_join).isEnabled());
    }

    // Commenting needs a profile photo: without one the user is offered the profile editor; a
    // blank box can't be posted.
    @Test
    public void commentingNeedsAProfilePhoto() throws Exception {
        moim(member("owner@example.com", "모임장"), "등산 모임", hoursFromNow(24), 5);
        // The user is made directly with createUser, which here leaves them without a profile
        // photo.
        MainActivity main = launchAs(server.store().createUser("me@example.com", "secret1", "나", "male", "1990-01-01"));
        View detail = openMoim(main, row(moimTab(main, 1), 0));
        EditText box = (EditText) detail.findViewById(R.id.moim_detail_txt_post_body);
        // A box holding only spaces disables the post button.
        box.setText("   ");
        assertFalse(detail.findViewById(R.id.moim_detail_btn_post_comment).isEnabled());
        box.setText("안녕하세요");
        // A real comment brings up the photo prompt instead of posting; confirming it opens the
        // profile editor, and the store still holds no comment.
        detail.findViewById(R.id.moim_detail_btn_post_comment).performClick();
        ok(main.getString(R.string.msg_confirm_profile_portrait));
        waitFor("the profile editor", () -> top(main) instanceof MyProfileEditFragment);
        synchronized (server.store()) {
            assertTrue(server.store().comments.isEmpty());
        }
    }
}

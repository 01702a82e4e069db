/*
 * These tests drive the say detail screen end to end against a stub server. Each one sets up
 * members, says and comments on the server, launches the main activity as a member or a guest,
 * taps through the feed and the detail, and waits for the views to change. The checks cover both
 * the views and the server's Store, and every Store read is held under the store's lock. The
 * feed's list and row views are found once and used again after returning from the detail, so the
 * same feed shows what the detail changed.
 */
package com.peldenor.dongnaemon.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.model.Say;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

public class SayDetailFragmentTest extends SayTestBase {

    // A like from the feed shows at once; an unlike in the detail shows there and, on return, in the feed.
    @Test
    public void likeFromTheFeedAndUnlikeFromTheDetail() throws Exception {
        // The say's author is a different member, so the viewer's like is on someone else's say.
        Store.User me = member("me@example.com", "나");
        Store.Say s = say(member("author@example.com", "글쓴이"), "좋은 소문");
        MainActivity main = launchAs(me);
        // The feed call waits until the feed holds exactly one say, the one just posted.
        ListView list = feed(main, 1);
        row(list, 0).findViewById(R.id.say_list_btn_like).performClick();
        // The row is looked up again on each check instead of holding one view. The button text
        // turning to unlike is the sign that the server's reply has arrived.
        waitFor("the like", () -> text(row(list, 0), R.id.say_list_btn_like_text).equals(main.getString(R.string.action_unlike)));
        // The like count goes from 0 to 1.
        assertEquals("1", text(row(list, 0), R.id.say_list_item_like_cnt));
        // The store is read under the same lock the SayTestBase helpers take when they change
        // users and says.
        synchronized (server.store()) {
            assertTrue(s.likers.contains(me.id));
        }

        // The detail opens from the same row, so it must start from the feed's state, which is
        // liked.
        View detail = openDetail(main, row(list, 0));
        assertEquals(main.getString(R.string.action_unlike), text(detail, R.id.say_detail_btn_like_text));
        detail.findViewById(R.id.say_detail_btn_like).performClick();
        // The count falling to "0" marks the unlike reply; the label is checked only after that.
        waitFor("the unlike", () -> text(detail, R.id.say_detail_item_like_cnt).equals("0"));
        assertEquals(main.getString(R.string.action_like), text(detail, R.id.say_detail_btn_like_text));
        synchronized (server.store()) {
            assertFalse(s.likers.contains(me.id));
        }

        // Going back must show the detail's unlike in the feed rows that were found before the
        // detail opened.
        detail.findViewById(R.id.btn_say_detail_ab_back).performClick();
        idle();
        assertTrue(top(main) instanceof MainFragment);
        assertEquals("0", text(row(list, 0), R.id.say_list_item_like_cnt));
        assertEquals(main.getString(R.string.action_like), text(row(list, 0), R.id.say_list_btn_like_text));
    }

    // A say opens with its newest comments at the bottom; the older ones load above them on demand, after a comment too.
    @Test
    public void aSayOpensWithItsCommentsAndOlderOnes() throws Exception {
        Store.User author = member("author@example.com", "글쓴이");
        Store.Say s = say(author, "댓글 많은 소문");
        // The comments are numbered 1 to 25 in the order they were posted.
        for (int i = 1; i <= 25; i++) {
            comment(author, s, "댓글 " + i);
        }
        MainActivity main = launchAs(member("me@example.com", "나"));
        View detail = openDetail(main, row(feed(main, 1), 0));
        assertEquals("댓글 많은 소문", text(detail, R.id.say_detail_body));
        assertEquals("25", text(detail, R.id.say_detail_item_comment_cnt));
        LinearLayout comments = (LinearLayout) detail.findViewById(R.id.say_detail_comments);
        // The first page holds 20 comments. Out of 25, that leaves comments 6 to 25, so child 0 is
        // "댓글 6" and child 19 is "댓글 25".
        waitFor("the newest comments", () -> comments.getChildCount() == 20);
        assertEquals("댓글 6", text(comments.getChildAt(0), R.id.say_detail_comment_list_body));
        assertEquals("댓글 25", text(comments.getChildAt(19), R.id.say_detail_comment_list_body));
        ((EditText) detail.findViewById(R.id.say_detail_txt_post_body)).setText("새 댓글");
        detail.findViewById(R.id.say_detail_btn_post_comment).performClick();
        // My comment is appended at the bottom, making 21 without loading any older ones.
        waitFor("my comment", () -> comments.getChildCount() == 21);

        // The five remaining older comments (1 to 5) load above the others: 21 + 5 = 26. Child 0
        // becomes "댓글 1" and my comment stays last at child 25.
        detail.findViewById(R.id.say_detail_comment_btn_load).performClick();
        // The wait ends on any growth past 21, and the exact 26 is asserted next, so a partial
        // load fails the assertion instead of timing out.
        waitFor("the older comments", () -> comments.getChildCount() > 21);
        assertEquals(26, comments.getChildCount());
        assertEquals("댓글 1", text(comments.getChildAt(0), R.id.say_detail_comment_list_body));
        assertEquals("새 댓글", text(comments.getChildAt(25), R.id.say_detail_comment_list_body));
        // With no older comments left, the load button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.say_detail_comment_btn_load).getVisibility());
    }

    // The likers show in the detail; the chevron lists them all, and a row opens a profile.
    @Test
    public void theUsersWhoLikedASay() throws Exception {
        Store.Say s = say(member("author@example.com", "글쓴이"), "인기 소문");
        Store.User fan1 = member("fan1@example.com", "팬하나");
        Store.User fan2 = member("fan2@example.com", "팬둘");
        // Two other members like the say on the server, and the viewer doesn't.
        server.post("/say/like", "user_id", "" + fan1.id, "say_id", "" + s.id);
        server.post("/say/like", "user_id", "" + fan2.id, "say_id", "" + s.id);
        MainActivity main = launchAs(member("me@example.com", "나"));
        View detail = openDetail(main, row(feed(main, 1), 0));
        GridView likers = (GridView) detail.findViewById(R.id.say_detail_like_list);
        // A count of 3 means two liker cells plus the chevron cell, which sits at position 2.
        waitFor("the likers and the chevron", () -> likers.getAdapter().getCount() == 3);

        // The cell is built through the adapter and clicked directly, instead of looking for the
        // child on screen.
        likers.getAdapter().getView(2, null, likers).performClick();
        waitFor("the like list", () -> top(main) instanceof SayLikeListFragment);
        ListView list = (ListView) top(main).getView().findViewById(R.id.say_like_list);
        // The like list holds only the two likers, with no chevron. Row 0 is fan1, the first to
        // like.
        waitFor("the likers", () -> list.getAdapter().getCount() == 2);
        assertEquals("팬하나", text(list.getAdapter().getView(0, null, list), R.id.say_like_list_item_username));
        // Row 1 is fan2, and the profile that opens must carry fan2's id as its "id" argument.
        list.getAdapter().getView(1, null, list).performClick();
        waitFor("the profile", () -> top(main) instanceof ProfileFragment
                && top(main).getArguments().getInt("id") == fan2.id);
    }

    // One's own say is deleted from the feed (its row goes, also when scrolled away before the answer) and from its
    // detail (which closes and leaves the feed without it).
    @Test
    public void ownSaysAreDeletedFromTheFeedAndTheDetail() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User other = member("other@example.com", "이웃");
        // The setup is six says by the neighbour, one to keep, then two of mine. The feed lists
        // the newest first, so it holds 9 says with mine on top.
        for (int i = 1; i <= 6; i++) {
            say(other, "지난 소문 " + i);
        }
        say(other, "남길 소문");
        Store.Say older = say(me, "지울 소문 1");
        Store.Say newer = say(me, "지울 소문 2");
        MainActivity main = launchAs(me);
        ListView list = feed(main, 9);
        // Row 0 is "지울 소문 2", my newest say, so option 0 of its menu is delete.
        row(list, 0).findViewById(R.id.say_list_btn_report).performClick();
        choose(0, main.getString(R.string.action_delete));
        AlertDialog confirm = dialogSaying(main.getString(R.string.msg_confirm_delete));
        // The server answers only once the row is scrolled away.
        synchronized (server.store()) {
            press(confirm, DialogInterface.BUTTON_POSITIVE);
            // Selecting position 5 pushes the first visible position past the header, so row 0's
            // view is off screen when the delete answer arrives.
            list.setSelection(5);
            waitFor("the row scrolled away", () -> !list.isLayoutRequested()
                    && list.getFirstVisiblePosition() > list.getHeaderViewsCount());
        }
        // The removal goes by the say, not the on-screen row: 9 − 1 leaves 8.
        waitFor("the row to go", () -> says(list).getCount() == 8);
        list.setSelection(0);
        // After scrolling back, row 0 is my older say.
        waitFor("the top row", () -> !list.isLayoutRequested() && list.getFirstVisiblePosition() <= list.getHeaderViewsCount());
        assertEquals("지울 소문 1", text(row(list, 0), R.id.say_list_body));

        // The second delete goes through the detail instead of the feed.
        View detail = openDetail(main, row(list, 0));
        detail.findViewById(R.id.say_detail_btn_report).performClick();
        choose(0, main.getString(R.string.action_delete));
        ok(main.getString(R.string.msg_confirm_delete));
        // A deleted message shows and the detail closes back to the feed.
        dialogSaying(main.getString(R.string.msg_deleted));
        assertTrue(top(main) instanceof MainFragment);
        // 8 − 1 leaves 7, and the newest is now the say kept from the neighbour.
        waitFor("the feed without it", () -> says(list).getCount() == 7);
        assertEquals("남길 소문", ((Say) says(list).getItem(0)).getBody());
        // Both says must be gone from the server too.
        synchronized (server.store()) {
            assertNull(server.store().says.get(newer.id));
            assertNull(server.store().says.get(older.id));
        }
    }

    // A comment posted shows at the bottom and counts; one's own comment is deleted again.
    @Test
    public void commentOnASayAndDeleteIt() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.Say s = say(member("author@example.com", "글쓴이"), "소문");
        MainActivity main = launchAs(me);
        View detail = openDetail(main, row(feed(main, 1), 0));
        ((EditText) detail.findViewById(R.id.say_detail_txt_post_body)).setText("반가워요");
        detail.findViewById(R.id.say_detail_btn_post_comment).performClick();
        LinearLayout comments = (LinearLayout) detail.findViewById(R.id.say_detail_comments);
        // This is the say's first comment, so it is the only child.
        waitFor("my comment", () -> comments.getChildCount() == 1);
        assertEquals("반가워요", text(comments.getChildAt(0), R.id.say_detail_comment_list_body));
        assertEquals("나", text(comments.getChildAt(0), R.id.say_detail_comment_list_username));
        assertEquals("1", text(detail, R.id.say_detail_item_comment_cnt));
        // The input box is cleared after a successful post.
        assertEquals("", text(detail, R.id.say_detail_txt_post_body));
        synchronized (server.store()) {
            // The map holds exactly one comment, so the first value from the iterator is the one
            // just posted.
            Store.Comment c = server.store().comments.values().iterator().next();
            assertEquals(s.id, c.parentId);
            assertEquals(me.id, c.userId);
        }

        // On my own comment, option 0 of the menu is delete.
        comments.getChildAt(0).findViewById(R.id.say_detail_comment_btn_report).performClick();
        choose(0, main.getString(R.string.action_delete));
        ok(main.getString(R.string.msg_confirm_delete));
        waitFor("the comment to go", () -> comments.getChildCount() == 0);
        // The comment count follows the removal from 1 to 0.
        assertEquals("0", text(detail, R.id.say_detail_item_comment_cnt));
        synchronized (server.store()) {
            assertTrue(server.store().comments.isEmpty());
        }
    }

    // Someone else's say (from the feed) and comment (in the detail) are reported; the server keeps both.
    @Test
    public void reportSomeonesSayAndComment() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User author = member("author@example.com", "글쓴이");
        Store.Say s = say(author, "수상한 소문");
        // The server's id for the comment is kept to check the comment report.
        int c = comment(author, s, "수상한 댓글");
        MainActivity main = launchAs(me);
        ListView list = feed(main, 1);
        // On someone else's say, option 0 is report instead of delete.
        row(list, 0).findViewById(R.id.say_list_btn_report).performClick();
        choose(0, main.getString(R.string.action_report));
        // The first dialog confirms the report and the second acknowledges it.
        ok(main.getString(R.string.msg_confirm_report));
        ok(main.getString(R.string.msg_reported));

        View detail = openDetail(main, row(list, 0));
        LinearLayout comments = (LinearLayout) detail.findViewById(R.id.say_detail_comments);
        waitFor("the comment", () -> comments.getChildCount() == 1);
        comments.getChildAt(0).findViewById(R.id.say_detail_comment_btn_report).performClick();
        choose(0, main.getString(R.string.action_report));
        ok(main.getString(R.string.msg_confirm_report));
        ok(main.getString(R.string.msg_reported));
        synchronized (server.store()) {
            // Reports are stored in order: the say first, then the comment.
            assertEquals(2, server.store().reports.size());
            Store.Report say = server.store().reports.get(0);
            Store.Report comment = server.store().reports.get(1);
            // The reason string sent differs by target kind, and the reporter is the viewer.
            assertEquals("SAY " + s.id + " 소문 신고 " + me.id, say.target + " " + say.targetId + " " + say.reason + " " + say.userId);
            assertEquals("COMMENT " + c + " 댓글 신고 " + me.id,
                    comment.target + " " + comment.targetId + " " + comment.reason + " " + comment.userId);
        }
    }

    // For a guest: a say opened from a notification after logging out asks to log in before a like or a comment.
    @Test
    public void aGuestIsAskedToLogInToLikeOrComment() throws Exception {
        Store.Say s = say(member("author@example.com", "글쓴이"), "소문");
        // No member is given, so the app runs as a guest.
        MainActivity main = launch();
        // The extras mimic a tapped like notification for say s, which opens the detail without a
        // feed row.
        main.onNewIntent(new Intent().putExtra("from", "notification").putExtra("type", "SAY")
                .putExtra("target", "LIKE").putExtra("target_id", s.id));
        waitFor("the say detail", () -> top(main) instanceof SayDetailFragment
                && top(main).getView().findViewById(R.id.say_detail_content).getVisibility() == View.VISIBLE);
        View detail = top(main).getView();
        String login = main.getString(R.string.msg_login_required);
        detail.findViewById(R.id.say_detail_btn_like).performClick();
        // The negative button declines to log in. The store checks below confirm that neither the
        // like nor the comment was sent.
        press(dialogSaying(login), DialogInterface.BUTTON_NEGATIVE);
        ((EditText) detail.findViewById(R.id.say_detail_txt_post_body)).setText("안녕하세요");
        detail.findViewById(R.id.say_detail_btn_post_comment).performClick();
        press(dialogSaying(login), DialogInterface.BUTTON_NEGATIVE);
        synchronized (server.store()) {
            assertTrue(s.likers.isEmpty());
            assertTrue(server.store().comments.isEmpty());
        }
    }

    // Rules: a blank comment can't be sent, one over 500 characters is refused, one on a say gone meanwhile keeps its text;
    // a say gone meanwhile fails to open.
    @Test
    public void commentRulesAndASayThatIsGone() throws Exception {
        Store.User author = member("author@example.com", "글쓴이");
        Store.Say s = say(author, "소문");
        Store.Say gone = say(author, "사라질 소문");
        MainActivity main = launchAs(member("me@example.com", "나"));
        // Two says are in the feed, newest first: row 0 is "gone" and row 1 is s.
        ListView list = feed(main, 2);
        View detail = openDetail(main, row(list, 1));
        EditText input = (EditText) detail.findViewById(R.id.say_detail_txt_post_body);
        View post = detail.findViewById(R.id.say_detail_btn_post_comment);
        // Text that is only spaces leaves the post button disabled.
        input.setText("   ");
        assertFalse(post.isEnabled());
        // The text is 501 copies of one character, one over the 500 limit, and it brings up the
        // too-long error.
        input.setText(new String(new char[501]).replace('\0', '가'));
        post.performClick();
        ok(main.getString(R.string.error_comment_too_long));
        // A comment on a say deleted meanwhile fails, and the text typed stays.
        server.post("/say/delete", "user_id", "" + author.id, "say_id", "" + s.id);
        input.setText("지워진 소문에 단 댓글");
        post.performClick();
        // The latest dialog no longer showing is taken as the end of the failed post.
        waitFor("the post to fail", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("지워진 소문에 단 댓글", input.getText().toString());
        synchronized (server.store()) {
            assertTrue(server.store().comments.isEmpty());
        }
        // The feed was not reloaded, so its row 0 still shows "gone".
        detail.findViewById(R.id.btn_say_detail_ab_back).performClick();
        idle();

        // Opening the say after it is deleted fails, and the error text ends with the say's id.
        server.post("/say/delete", "user_id", "" + author.id, "say_id", "" + gone.id);
        row(list, 0).findViewById(R.id.say_list_btn_comment).performClick();
        ok(main.getString(R.string.error_loading_say) + " (error no: " + gone.id + ")");
        waitFor("back in the feed", () -> top(main) instanceof MainFragment);
    }
}

/*
 * Exercises the lobby's plaza tab and the plaza item detail against the stub server's seeded plaza
 * pages. Setup either posts to the server or writes Store.PlazaItem objects straight into
 * store.plaza under the store lock. plaza() opens the tab and returns the page's LinearLayout once
 * the expected number of children shows. Rows sit in that layout in order, and the day buttons
 * form its last child, which is where button() looks. openItem() reaches an item's detail through
 * its row's comment button. article() and yesterday() find seeded items by their titles and throw
 * AssertionError when a title is absent.
 */
package com.peldenor.dongnaemon.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;

import org.junit.Test;

import java.time.Duration;

import stubserver.Store;

/** The plaza (tab 3 of the lobby), an item's detail with its comments, and its likers. */
public class PlazaTest extends SayTestBase {

    // A guest sees today's notice, article and say (liking or commenting asks to log in); the day buttons follow the days that have a page; a pull reloads the day shown.
    @Test
    public void browseThePlazaByDay() throws Exception {
        // Puts another member's say on today's page as an entry of type SAY, with a blank title
        // and the say's id.
        Store.Say s = say(member("author@example.com", "글쓴이"), "광장에 실린 소문");
        entry(today(), "SAY", "", s.id);
        MainActivity main = launch();
        // Four children: the notice, the article, the say, and the day buttons.
        LinearLayout page = plaza(main, 4);
        assertEquals(main.getString(R.string.txt_plaza_notice), text(page.getChildAt(0), R.id.plaza_item_type));
        assertEquals("동네몬 광장이 열렸습니다", text(page.getChildAt(0), R.id.plaza_item_title));
        assertEquals(main.getString(R.string.txt_plaza_topic), text(page.getChildAt(1), R.id.plaza_item_type));
        assertEquals("오늘의 동네 이야기", text(page.getChildAt(1), R.id.plaza_item_title));
        assertEquals("글쓴이", text(page.getChildAt(2), R.id.plaza_item_username));
        assertEquals("광장에 실린 소문", text(page.getChildAt(2), R.id.plaza_item_body));
        // Next is disabled because today is the latest page.
        assertFalse(button(page, R.id.plazza_lobby_btn_next).isEnabled());
        String login = main.getString(R.string.msg_login_required);
        // As a guest, liking the article raises the login dialog; BUTTON_NEGATIVE declines it, and
        // MainFragment staying on top shows nothing opened.
        page.getChildAt(1).findViewById(R.id.plaza_item_btn_like).performClick();
        press(dialogSaying(login), DialogInterface.BUTTON_NEGATIVE);
        page.getChildAt(1).findViewById(R.id.plaza_item_btn_comment).performClick();
        press(dialogSaying(login), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(top(main) instanceof MainFragment);

        button(page, R.id.plazza_lobby_btn_prev).performClick();
        // Yesterday has three children: two items plus the buttons.
        waitFor("yesterday's page", () -> page.getChildCount() == 3
                && text(page.getChildAt(0), R.id.plaza_item_title).equals("주말 벼룩시장 소식"));
        assertEquals(main.getString(R.string.txt_plaza_news), text(page.getChildAt(0), R.id.plaza_item_type));
        assertEquals(main.getString(R.string.txt_plaza_people), text(page.getChildAt(1), R.id.plaza_item_type));
        // Next is enabled here because today's page follows.
        assertTrue(button(page, R.id.plazza_lobby_btn_next).isEnabled());

        // Added to yesterday's page after it loaded, so only a reload can show it; sayId 0 because
        // it is an article.
        entry(yesterday(), "ARTICLE", "늦게 올라온 글", 0);
        // The page's scroll back to its top ends (the frame Robolectric doesn't draw), then the user pulls it down.
        PullToRefreshScrollView pulled = (PullToRefreshScrollView) main.findViewById(R.id.main_tab3_list);
        // idleFor runs the looper's delayed work, and computeScroll applies the scroller's final
        // position; a scrollY of 0 confirms the view is at its top before the pull.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pulled.getRefreshableView().computeScroll();
        assertEquals(0, pulled.getRefreshableView().getScrollY());
        pull(pulled);
        // The count goes from three to four, and the late entry lands at index 2, after the two
        // seeded items.
        waitFor("yesterday's page again", () -> page.getChildCount() == 4);
        assertEquals("늦게 올라온 글", text(page.getChildAt(2), R.id.plaza_item_title));

        // One more step back reaches the earliest page, where prev is disabled; next then returns
        // to yesterday, still with four children.
        button(page, R.id.plazza_lobby_btn_prev).performClick();
        waitFor("the first page", () -> text(page.getChildAt(0), R.id.plaza_item_title).equals("하트 충전 안내"));
        assertFalse(button(page, R.id.plazza_lobby_btn_prev).isEnabled());
        button(page, R.id.plazza_lobby_btn_next).performClick();
        waitFor("yesterday's page", () -> page.getChildCount() == 4);
    }

    // A like from the page shows on the page and in the detail; an unlike in the detail shows there and back on the page.
    @Test
    public void likeFromThePageAndUnlikeFromTheDetail() throws Exception {
        Store.User me = member("me@example.com", "나");
        MainActivity main = launchAs(me);
        // As a member, with no say entry: the notice, the article at index 1, and the buttons.
        LinearLayout page = plaza(main, 3);
        View row = page.getChildAt(1);
        row.findViewById(R.id.plaza_item_btn_like).performClick();
        waitFor("the like", () -> text(row, R.id.plaza_item_like_cnt).equals("1"));
        // Liking flips the row's button text to action_unlike, and the store gains me as a liker.
        assertEquals(main.getString(R.string.action_unlike), text(row, R.id.plaza_item_btn_like_text));
        synchronized (server.store()) {
            assertTrue(article().likers.contains(me.id));
        }

        // The detail opened from the same row starts with the like already counted.
        View detail = openItem(main, row);
        assertEquals("1", text(detail, R.id.plaza_detail_like_cnt));
        assertEquals(main.getString(R.string.action_unlike), text(detail, R.id.plaza_detail_btn_like_text));
        detail.findViewById(R.id.plaza_detail_btn_like).performClick();
        waitFor("the unlike", () -> text(detail, R.id.plaza_detail_like_cnt).equals("0"));
        assertEquals(main.getString(R.string.action_like), text(detail, R.id.plaza_detail_btn_like_text));
        synchronized (server.store()) {
            assertTrue(article().likers.isEmpty());
        }

        // Back on the page, the re-read row shows the detail's unlike with no pull.
        detail.findViewById(R.id.btn_plaza_detail_ab_back).performClick();
        idle();
        assertTrue(top(main) instanceof MainFragment);
        assertEquals("0", text(page.getChildAt(1), R.id.plaza_item_like_cnt));
        assertEquals(main.getString(R.string.action_like), text(page.getChildAt(1), R.id.plaza_item_btn_like_text));
    }

    // An item opens with its newest comments; a comment posted counts there and on the page; the older ones load on demand.
    @Test
    public void openAnItemWithItsCommentsAndComment() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User other = member("other@example.com", "이웃");
        // Twenty-one comments by the neighbour, numbered 1 to 21 in posting order.
        for (int i = 1; i <= 21; i++) {
            comment(other, "댓글 " + i);
        }
        MainActivity main = launchAs(me);
        LinearLayout page = plaza(main, 3);
        assertEquals("21", text(page.getChildAt(1), R.id.plaza_item_comment_cnt));
        View detail = openItem(main, page.getChildAt(1));
        assertEquals("오늘의 동네 이야기", text(detail, R.id.plaza_detail_title));
        LinearLayout comments = (LinearLayout) detail.findViewById(R.id.plaza_detail_comments);
        View older = detail.findViewById(R.id.plaza_detail_comment_btn_load);
        // The detail loads 20 comments and shows the load button, because one older comment
        // remains.
        waitFor("the newest comments", () -> comments.getChildCount() == 20 && older.getVisibility() == View.VISIBLE);
        // The first shown is comment 2, so the newest 20 are kept in ascending order and comment 1
        // is left out.
        assertEquals("댓글 2", text(comments.getChildAt(0), R.id.say_detail_comment_list_body));

        ((EditText) detail.findViewById(R.id.plaza_detail_txt_post_body)).setText("저도 궁금해요");
        // My comment is appended at index 20, and the counter reads 21 + 1 = 22.
        detail.findViewById(R.id.plaza_detail_btn_post_comment).performClick();
        waitFor("my comment", () -> comments.getChildCount() == 21);
        assertEquals("저도 궁금해요", text(comments.getChildAt(20), R.id.say_detail_comment_list_body));
        assertEquals("나", text(comments.getChildAt(20), R.id.say_detail_comment_list_username));
        assertEquals("22", text(detail, R.id.plaza_detail_comment_cnt));
        // Loading older comments prepends the remaining one: 22 children, comment 1 at index 0,
        // and the button GONE.
        older.performClick();
        waitFor("the oldest comment", () -> comments.getChildCount() > 21);
        assertEquals(22, comments.getChildCount());
        assertEquals("댓글 1", text(comments.getChildAt(0), R.id.say_detail_comment_list_body));
        assertEquals(View.GONE, older.getVisibility());
        synchronized (server.store()) {
            assertEquals(22, commentsOn(article()));
        }

        detail.findViewById(R.id.btn_plaza_detail_ab_back).performClick();
        idle();
        // The page row's comment count follows the detail without a reload.
        assertEquals("22", text(page.getChildAt(1), R.id.plaza_item_comment_cnt));
    }

    // One's own comment is deleted, someone else's is reported; the liker grid leads to the full list of likers.
    @Test
    public void deleteOwnCommentReportAnothersAndSeeTheLikers() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User other = member("other@example.com", "이웃");
        // The id of the other member's comment is kept to check the report's target.
        int theirs = comment(other, "수상한 댓글");
        comment(me, "지울 댓글");
        server.post("/plaza/like", "user_id", "" + other.id, "item_id", "" + article().id);
        MainActivity main = launchAs(me);
        View detail = openItem(main, plaza(main, 3).getChildAt(1));
        LinearLayout comments = (LinearLayout) detail.findViewById(R.id.plaza_detail_comments);
        // Posting order puts their comment at index 0 and mine at 1.
        waitFor("the comments", () -> comments.getChildCount() == 2);

        // On my own comment, the report button's chooser offers delete first; a confirm dialog
        // follows.
        comments.getChildAt(1).findViewById(R.id.say_detail_comment_btn_report).performClick();
        choose(0, main.getString(R.string.action_delete));
        ok(main.getString(R.string.msg_confirm_delete));
        waitFor("my comment to go", () -> comments.getChildCount() == 1);
        assertEquals("1", text(detail, R.id.plaza_detail_comment_cnt));
        synchronized (server.store()) {
            assertEquals(1, commentsOn(article()));
        }

        // On another member's comment the first choice is report; the chooser, the confirm dialog
        // and the reported notice follow in turn.
        comments.getChildAt(0).findViewById(R.id.say_detail_comment_btn_report).performClick();
        choose(0, main.getString(R.string.action_report));
        ok(main.getString(R.string.msg_confirm_report));
        ok(main.getString(R.string.msg_reported));
        synchronized (server.store()) {
            Store.Report r = server.store().reports.get(0);
            // The report's target, target id, reason and reporter id are joined into one string,
            // so a single assert checks all four.
            assertEquals("PLAZA_COMMENT " + theirs + " 댓글 신고 " + me.id, r.target + " " + r.targetId + " " + r.reason + " " + r.userId);
        }

        GridView likers = (GridView) detail.findViewById(R.id.plaza_detail_like_list);
        // One liker gives two adapter entries; tapping position 1 opens PlazaLikeListFragment.
        waitFor("the liker grid", () -> likers.getAdapter().getCount() == 2);
        likers.getAdapter().getView(1, null, likers).performClick();
        waitFor("the likers", () -> top(main) instanceof PlazaLikeListFragment
                && ((ListView) top(main).getView().findViewById(R.id.say_like_list)).getChildCount() == 1);
        ListView list = (ListView) top(main).getView().findViewById(R.id.say_like_list);
        assertEquals("이웃", text(list.getChildAt(0), R.id.say_like_list_item_username));
        list.getChildAt(0).performClick();
        waitFor("the liker's profile", () -> top(main) instanceof ProfileFragment);
    }

    // Gates: a member without a photo is asked for one before liking or commenting.
    @Test
    public void aMemberWithoutAPhotoIsAskedForOne() throws Exception {
        Store.User me = member("me@example.com", "나");
        synchronized (server.store()) {
            // An empty first image makes me a member without a photo.
            me.img[0] = "";
        }
        MainActivity main = launchAs(me);
        LinearLayout page = plaza(main, 3);
        String portrait = main.getString(R.string.msg_confirm_profile_portrait);
        page.getChildAt(1).findViewById(R.id.plaza_item_btn_like).performClick();
        // Declining on like sends nothing, while accepting on comment opens the profile editor;
        // the likers set stays empty.
        press(dialogSaying(portrait), DialogInterface.BUTTON_NEGATIVE);
        page.getChildAt(1).findViewById(R.id.plaza_item_btn_comment).performClick();
        ok(portrait);
        waitFor("the profile editor", () -> top(main) instanceof MyProfileEditFragment);
        synchronized (server.store()) {
            assertTrue(article().likers.isEmpty());
        }
    }

    // Rules: a blank comment can't be sent, one over 500 characters is refused; liking an item gone meanwhile tells why.
    @Test
    public void commentRulesAndAnItemThatIsGone() throws Exception {
        MainActivity main = launchAs(member("me@example.com", "나"));
        View detail = openItem(main, plaza(main, 3).getChildAt(1));
        EditText input = (EditText) detail.findViewById(R.id.plaza_detail_txt_post_body);
        View post = detail.findViewById(R.id.plaza_detail_btn_post_comment);
        // Whitespace alone disables the post button.
        input.setText("   ");
        assertFalse(post.isEnabled());
        // Builds 501 copies of one character (limit 500 + 1) by replacing the nulls of a fresh
        // char[501].
        input.setText(new String(new char[501]).replace('\0', '가'));
        post.performClick();
        ok(main.getString(R.string.error_comment_too_long));

        synchronized (server.store()) {
            // The article is removed from the store after its detail loaded, so the next like
            // fails on the server and its message is shown as is.
            server.store().plaza.remove(article().id);
        }
        detail.findViewById(R.id.plaza_detail_btn_like).performClick();
        ok("존재하지 않는 광장 글입니다.");
        assertEquals(main.getString(R.string.action_like), text(detail, R.id.plaza_detail_btn_like_text));
        synchronized (server.store()) {
            // The store holds no comments, so the 501-character comment was never saved.
            assertTrue(server.store().comments.isEmpty());
        }
    }

    /**
     * Today's article, found by title; callers that read the store wrap the call in the store
     * lock.
     */
    private Store.PlazaItem article() {
        for (Store.PlazaItem p : server.store().plaza.values()) {
            if (p.title.equals("오늘의 동네 이야기")) {
                return p;
            }
        }
        throw new AssertionError("no article");
    }

    /**
     * Counts the comments whose kind is PLAZA and whose parentId is the item's id; callers hold
     * the store lock.
     */
    private int commentsOn(Store.PlazaItem p) {
        int n = 0;
        for (Store.Comment c : server.store().comments.values()) {
            if (c.kind.equals("PLAZA") && c.parentId == p.id) {
                n++;
            }
        }
        return n;
    }

    /** A comment on today's article posted through the server (setup); returns its id. */
    private int comment(Store.User author, String body) throws Exception {
        // The comment's id is read from the reply's data object.
        return server.post("/plaza/comment/post", "user_id", "" + author.id, "item_id", "" + article().id,
                "comment_body", body).getJSONObject("data").getInt("id");
    }

    /**
     * Today is taken to be the date of the seeded article.
     */
    private String today() {
        synchronized (server.store()) {
            return article().date;
        }
    }

    /**
     * Yesterday is taken to be the date of the item titled as the seeded news.
     */
    private String yesterday() {
        synchronized (server.store()) {
            for (Store.PlazaItem p : server.store().plaza.values()) {
                if (p.title.equals("주말 벼룩시장 소식")) {
                    return p.date;
                }
            }
        }
        throw new AssertionError("no page of yesterday");
    }

    /** A new entry on the page of {@code date} (setup). */
    private void entry(String date, String type, String title, int sayId) {
        Store store = server.store();
        synchronized (store) {
            Store.PlazaItem p = new Store.PlazaItem();
            // Ids start at 1000 + the current map size: with 5 items the new entry gets 1005, and
            // the next call 1006.
            p.id = 1000 + store.plaza.size();
            p.date = date;
            p.type = type;
            p.title = title;
            p.sayId = sayId;
            store.plaza.put(p.id, p);
        }
    }

    /** Opens the plaza tab and returns its rows once {@code count} (the items and the day buttons) show. */
    private static LinearLayout plaza(MainActivity main, int count) {
        ((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
        ScrollView scroll = ((PullToRefreshScrollView) main.findViewById(R.id.main_tab3_list)).getRefreshableView();
        // Waits until mLockPlazaView is false and the scroll view holds a single LinearLayout with
        // exactly count children.
        waitFor("the plaza", () -> !((MainFragment) top(main)).mLockPlazaView
                && scroll.getChildCount() == 1 && ((LinearLayout) scroll.getChildAt(0)).getChildCount() == count);
        return (LinearLayout) scroll.getChildAt(0);
    }

    private static View button(LinearLayout page, int id) {
        // The day buttons are the page's last child, whatever the number of items.
        return page.getChildAt(page.getChildCount() - 1).findViewById(id);
    }

    /** Taps a row's comment button and returns the item's detail once it is loaded. */
    private static View openItem(MainActivity main, View row) {
        // Members and guests alike reach the detail through the comment button; the wait ends once
        // plaza_detail_content is visible.
        row.findViewById(R.id.plaza_item_btn_comment).performClick();
        waitFor("the plaza detail", () -> top(main) instanceof PlazaDetailFragment
                && top(main).getView().findViewById(R.id.plaza_detail_content).getVisibility() == View.VISIBLE);
        return top(main).getView();
    }
}

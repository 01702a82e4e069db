package com.peldenor.dongnaemon.android.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;

import org.json.JSONObject;

import stubserver.Store;

/** What the tests of the lobby and the says share: says set up on the server, the feed, the detail. */
public abstract class SayTestBase extends AppTest {

    /** A say posted by {@code author} through the server (setup). */
    protected Store.Say say(Store.User author, String body) throws Exception {
        Store store = server.store();
        synchronized (store) {
            if (author.sess.isEmpty()) {
                author.sess = "setup" + author.id;
            }
            author.hearts = 100;
        }
        JSONObject reply = server.post("/say/post", "email", author.email, "sess", author.sess, "say_body", body);
        assertEquals(reply.toString(), "ok", reply.getString("type"));
        synchronized (store) {
            author.hearts = Store.MAX_HEART;
            return store.says.get(reply.getJSONObject("data").getInt("id"));
        }
    }

    /** A comment on {@code say} posted through the server (setup); returns its id. */
    protected int comment(Store.User author, Store.Say say, String body) throws Exception {
        return server.post("/say/comment/post", "user_id", "" + author.id, "say_id", "" + say.id, "comment_body", body)
                .getJSONObject("data").getInt("id");
    }

    /** Opens the feed tab and returns its list once it shows {@code count} says. */
    protected static ListView feed(MainActivity main, int count) {
        ((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.main_tab2_list)).getRefreshableView();
        waitFor("the feed", () -> says(list).getCount() == count && !list.isLayoutRequested());
        return list;
    }

    protected static SayListAdapter says(ListView list) {
        return (SayListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The row on screen for the say at {@code position} of the feed. */
    protected static View row(ListView list, int position) {
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** Taps a row's comment button and returns the say detail once it is loaded. */
    protected static View openDetail(MainActivity main, View row) {
        row.findViewById(R.id.say_list_btn_comment).performClick();
        waitFor("the say detail", () -> top(main) instanceof SayDetailFragment
                && top(main).getView().findViewById(R.id.say_detail_content).getVisibility() == View.VISIBLE);
        return top(main).getView();
    }
}

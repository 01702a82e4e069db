package com.peldenor.dongnaemon.android.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.Store;

/** What the moim tests share: moims set up on the server, the moim tab, the detail. */
public abstract class MoimTestBase extends AppTest {

    /** "yyyy-MM-dd HH:mm:ss" of now plus {@code hours}. */
    protected static String hoursFromNow(int hours) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + hours * 3600000L));
    }

    /** A moim with one photo written by {@code owner} through the server (setup); extra params may follow. */
    protected Store.Moim moim(Store.User owner, String title, String meetAt, int max, String... extra) throws Exception {
        String[] kv = {"user_id", "" + owner.id, "title", title, "content", title + " 내용", "latitude", "37.5663",
                "longitude", "126.9779", "address", "서울특별시 중구 태평로1가", "meet_at", meetAt, "max_attendee", "" + max,
                "price_orig", "10000", "img_1", server.store().upload(new byte[]{9})};
        String[] all = new String[kv.length + extra.length];
        System.arraycopy(kv, 0, all, 0, kv.length);
        System.arraycopy(extra, 0, all, kv.length, extra.length);
        JSONObject reply = server.post("/moim/write", all);
        assertEquals(reply.toString(), "ok", reply.getString("type"));
        synchronized (server.store()) {
            return server.store().moims.get(reply.getJSONObject("data").getInt("id"));
        }
    }

    /** Opens the moim tab and returns its list once it shows {@code count} moims. */
    protected static ListView moimTab(MainActivity main, int count) {
        ((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.main_tab4_list)).getRefreshableView();
        waitFor("the moim list", () -> moims(list).getCount() == count && !list.isLayoutRequested());
        return list;
    }

    /** The featured pager once it holds {@code count} moims and shows them, at most four at once. */
    protected static ViewPager featured(MainActivity main, int count) {
        waitFor("the featured pager", () -> {
            ViewPager pager = (ViewPager) main.findViewById(R.id.moim_view_pager);
            return pager != null && pager.getAdapter().getCount() == count && pager.getChildCount() == Math.min(count, 4)
                    && !pager.isLayoutRequested();
        });
        return (ViewPager) main.findViewById(R.id.moim_view_pager);
    }

    protected static MoimListAdapter moims(ListView list) {
        return (MoimListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The featured page on screen that shows this title. */
    protected static View page(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (title.equals(text(pager.getChildAt(i), R.id.moim_pager_item_txt_title))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + title);
    }

    /** The row on screen for the moim at {@code position}. */
    protected static View row(ListView list, int position) {
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** Taps a row and returns the moim detail once it is loaded. */
    protected static View openMoim(MainActivity main, View row) {
        row.performClick();
        waitFor("the moim detail", () -> top(main) instanceof MoimDetailFragment
                && !text(top(main).getView(), R.id.moim_detail_txt_title).isEmpty()
                && top(main).getView().findViewById(R.id.moim_detail_content_wrapper).getVisibility() == View.VISIBLE);
        return top(main).getView();
    }
}

/*
 * Connects a pull-to-refresh ListView to a MoimListAdapter, plus a header holding a featured
 * ViewPager backed by MoimTopPagerAdapter with a circle indicator. The constructor runs init,
 * which builds both adapters and must come before any update. The update methods then fill the
 * list by appending and the pager by replacing, showing and attaching the header only while
 * featured items exist. The onEventMainThread handlers apply attendance, comment, edit and delete
 * events to both adapters by moim id, and do nothing when the id is not found.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.peldenor.android.ui.MRatioViewPager;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.event.MoimAttendedEvent;
import com.peldenor.dongnaemon.android.event.MoimCommentDeletedEvent;
import com.peldenor.dongnaemon.android.event.MoimCommentPostedEvent;
import com.peldenor.dongnaemon.android.event.MoimDeletedEvent;
import com.peldenor.dongnaemon.android.event.MoimLeavedEvent;
import com.peldenor.dongnaemon.android.event.MoimUpdatedEvent;
import com.peldenor.dongnaemon.android.model.Moim;
import com.peldenor.util.DisplayUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;

public class MoimScrollViewBuilder {

    private static final String TAG = "MoimScrollViewBuilder";

    private ListView mListView = null;
    private MRatioViewPager mViewPager = null;
    private CirclePageIndicator mViewPagerIndicator = null;
    private View mViewPagerContainerWrapper = null;
    private MoimTopPagerContainer mViewPagerContainer = null;
    private MoimListAdapter mMoimListAdapter = null;
    private MoimTopPagerAdapter mViewPagerAdapter = null;
    private PullToRefreshListView mRefreshListView;
    private Context mContext;
    private MainFragment mFragment;

    public MoimScrollViewBuilder(Context context, MainFragment fragment, PullToRefreshListView listView) {
        init(context,fragment,listView);
    }

    /**
     * Public, so it can be called again; each call creates a new list adapter and a new header
     * view that is not yet attached.
     */
    public void init(Context context, MainFragment fragment, PullToRefreshListView listView) {
        mContext = context;
        mFragment = fragment;
        mRefreshListView = listView;

        mListView = mRefreshListView.getRefreshableView();
        mMoimListAdapter = new MoimListAdapter(mContext);
        mListView.setAdapter(mMoimListAdapter);

        //ViewPager
        mViewPagerContainerWrapper = fragment.getLayoutInflater(null).inflate(R.layout.moim_view_pager_container, null, false);
        mViewPagerContainer = (MoimTopPagerContainer)mViewPagerContainerWrapper.findViewById(R.id.moim_view_pager_container);
        mViewPager = (MRatioViewPager)mViewPagerContainerWrapper.findViewById(R.id.moim_view_pager);
        mViewPagerAdapter = new MoimTopPagerAdapter(mContext, mViewPager);
        mViewPager.setAdapter(mViewPagerAdapter);
        // Keeps up to three pages on each side of the current one alive. The 15 dp page margin is
        // converted to pixels by DisplayUtil, and clipChildren is turned off on the pager.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setPageMargin((int) DisplayUtil.DpToPixel(15));
        mViewPager.setClipChildren(false);
        mViewPagerIndicator = (CirclePageIndicator)mViewPagerContainerWrapper.findViewById(R.id.moim_view_pager_indicator);
        mViewPagerIndicator.setViewPager(mViewPager);
    }

    /**
     * Fills the list first, then the pager; each method handles null on its own.
     */
    public void updateAll(ArrayList<Moim> moimList, ArrayList<Moim> featuredList) {
        updateList(moimList);
        updateFeaturedList(featuredList);
    }

    /**
     * A null list is ignored here because the adapter's addAll would throw on it. A non-null list
     * is appended, not swapped in.
     */
    public void updateList(ArrayList<Moim> list) {
        if (list != null) {
            mMoimListAdapter.update(list);
            mMoimListAdapter.notifyDataSetChanged();
        }
    }

    public void updateList(JSONArray list) {
        if (list != null) {
            mMoimListAdapter.update(list);
            mMoimListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Like the JSONArray overload, this adds the header only while the list has at most one.
     */
    public void updateFeaturedList(ArrayList<Moim> list) {
        // The pager's old items are cleared before the new ones are added, unlike the list, which
        // appends.
        if (list != null && list.size() > 0) {
            mViewPagerContainerWrapper.setVisibility(View.VISIBLE);
            mViewPagerAdapter.clear();
            mViewPagerAdapter.update(list);
            mViewPagerAdapter.notifyDataSetChanged();
            if (mListView.getHeaderViewsCount() <= 1) {
                mListView.addHeaderView(mViewPagerContainerWrapper);
            }
        } else {
            // An empty or null list hides the header and detaches it from the list.
            mViewPagerContainerWrapper.setVisibility(View.GONE);
            mListView.removeHeaderView(mViewPagerContainerWrapper);
        }
    }

    /**
     * Same steps as the ArrayList overload, except that the pager adapter parses the JSON.
     */
    public void updateFeaturedList(JSONArray list) {
        if (list != null && list.length() > 0) {
            mViewPagerContainerWrapper.setVisibility(View.VISIBLE);
            mViewPagerAdapter.clear();
            mViewPagerAdapter.update(list);
            mViewPagerAdapter.notifyDataSetChanged();
            if (mListView.getHeaderViewsCount() <= 1) {
                mListView.addHeaderView(mViewPagerContainerWrapper);
            }
        } else {
            mViewPagerContainerWrapper.setVisibility(View.GONE);
            mListView.removeHeaderView(mViewPagerContainerWrapper);
        }
    }

    /**
     * Empties only the list rows; the featured pager and its header stay as they are.
     */
    public void clearList() {
        mMoimListAdapter.clear();
        mMoimListAdapter.notifyDataSetChanged();
    }

    /**
     * Updates the model and patches the visible row's text directly instead of notifying the
     * adapter. The child index is the position minus the first visible position, plus the header
     * count: position 5, first visible 3 and 1 header give child 3. Rows that are off screen
     * return null and pick up the count from the model when they are rebound.
     */
    private void updateMoimListCntAttend(int moim_id, int cnt_attend) {
        int position = mMoimListAdapter.getItemPosition(moim_id);
        if (position >= 0) {
            Moim moim = (Moim) mMoimListAdapter.getItem(position);
            if (moim != null) {
                moim.setCntAttendee(cnt_attend);
                mMoimListAdapter.setItem(position, moim);

                int headers = mListView.getHeaderViewsCount();
                View v = mListView.getChildAt(position - mListView.getFirstVisiblePosition() + headers);
                if (v != null) {
                    TextView someText = (TextView) v.findViewById(R.id.moim_list_item_txt_cnt_attendee);
                    if (someText != null) {
                        someText.setText(moim.getCntAttendee() + " / " + moim.getMaxAttendee());
                    }
                }
            }
        }
    }

    /**
     * A pager child's index is not its adapter position, and a page may not be attached, so the
     * pages are rebuilt from the updated item; the adapter rebuilds every page on notify.
     */
    private void updateMoimPagerCntAttend(int moim_id, int cnt_attend) {
        int position = mViewPagerAdapter.getItemPosition(moim_id);
        if (position >= 0) {
            Moim moim = (Moim) mViewPagerAdapter.getItem(position);
            if (moim != null) {
                moim.setCntAttendee(cnt_attend);
                mViewPagerAdapter.setItem(position, moim);
                mViewPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same steps as updateMoimListCntAttend, patching the comment-count text instead.
     */
    private void updateMoimListCntComment(int moim_id, int cnt_comment) {
        int position = mMoimListAdapter.getItemPosition(moim_id);
        if (position >= 0) {
            Moim moim = (Moim) mMoimListAdapter.getItem(position);
            if (moim != null) {
                moim.setCntComment(cnt_comment);
                mMoimListAdapter.setItem(position, moim);

                int headers = mListView.getHeaderViewsCount();
                View v = mListView.getChildAt(position - mListView.getFirstVisiblePosition() + headers);
                if (v != null) {
                    TextView someText = (TextView) v.findViewById(R.id.moim_list_item_txt_cnt_comment);
                    if (someText != null) {
                        someText.setText(moim.getCntComment() + "");
                    }
                }
            }
        }
    }

    /**
     * Same rebuild approach as updateMoimPagerCntAttend, for the comment count.
     */
    private void updateMoimPagerCntComment(int moim_id, int cnt_comment) {
        int position = mViewPagerAdapter.getItemPosition(moim_id);
        if (position >= 0) {
            Moim moim = (Moim) mViewPagerAdapter.getItem(position);
            if (moim != null) {
                moim.setCntComment(cnt_comment);
                mViewPagerAdapter.setItem(position, moim);
                mViewPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces the whole item and notifies the adapter, so every field in the row is rebound
     * instead of patched. An id whose row was never drawn is not found, and nothing changes.
     */
    private void updateMoimListItem(Moim moim) {
        if (moim != null) {
            int position = mMoimListAdapter.getItemPosition(moim.getId());
            if (position >= 0) {
                mMoimListAdapter.setItem(position, moim);
                mMoimListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same approach as updateMoimPagerCntAttend: the pages are rebuilt from the replaced item.
     */
    private void updateMoimPagerItem(Moim moim) {
        if (moim != null) {
            int position = mViewPagerAdapter.getItemPosition(moim.getId());
            if (position >= 0) {
                mViewPagerAdapter.setItem(position, moim);
                mViewPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Negative ids are ignored; otherwise the item is removed and the list redrawn.
     */
    private void deleteMoimListItem(int moimId) {
        if (moimId >= 0) {
            int position = mMoimListAdapter.getItemPosition(moimId);
            if (position >= 0) {
                mMoimListAdapter.removeItem(position);
                mMoimListAdapter.notifyDataSetChanged();
            }
        }
    }

    private void deleteMoimPagerItem(int moimId) {
        if (moimId >= 0) {
            int position = mViewPagerAdapter.getItemPosition(moimId);
            if (position >= 0) {
                // The pages are rebuilt without the item; the adapter removes their views.
                mViewPagerAdapter.removeItem(position);
                mViewPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each handler updates both the list and the pager, since one moim may be shown in both. An id
     * missing from either one is ignored there.
     */
    public void onEventMainThread(MoimAttendedEvent e) {
        updateMoimListCntAttend(e.getMoimId(), e.getCntAttendee());
        updateMoimPagerCntAttend(e.getMoimId(), e.getCntAttendee());
    }

    /**
     * Leaving uses the same path as attending; the event carries the new count, which replaces the
     * stored one.
     */
    public void onEventMainThread(MoimLeavedEvent e) {
        updateMoimListCntAttend(e.getMoimId(), e.getCntAttendee());
        updateMoimPagerCntAttend(e.getMoimId(), e.getCntAttendee());
    }

    public void onEventMainThread(MoimCommentPostedEvent e) {
        updateMoimListCntComment(e.getMoimId(), e.getCntComment());
        updateMoimPagerCntComment(e.getMoimId(), e.getCntComment());
    }

    public void onEventMainThread(MoimCommentDeletedEvent e) {
        updateMoimListCntComment(e.getMoimId(), e.getCntComment());
        updateMoimPagerCntComment(e.getMoimId(), e.getCntComment());
    }

    /**
     * The event's Moim replaces the stored copy in each adapter that holds its id.
     */
    public void onEventMainThread(MoimUpdatedEvent e) {
        updateMoimListItem(e.getMoim());
        updateMoimPagerItem(e.getMoim());
    }

    /**
     * Removes the moim from the list and the pager by id.
     */
    public void onEventMainThread(MoimDeletedEvent e) {
        deleteMoimListItem(e.getMoimId());
        deleteMoimPagerItem(e.getMoimId());
    }


}

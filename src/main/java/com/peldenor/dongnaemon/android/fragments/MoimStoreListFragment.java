/*
 * Lists stores page by page with endless scrolling. onCreate reads the mode. onCreateView wires
 * the back button to post a picker-close event, hands the mode to a MoimStoreListAdapter, and
 * loads page 0. The scroll listener requests the next page once the last rows are visible.
 * mIsLoading is set before each request and cleared in every callback, which keeps a second
 * request from starting while one is pending. Each reply's "data" array is appended to the
 * adapter, and the list is then refreshed.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.MoimStoreController;
import com.peldenor.dongnaemon.android.event.MoimStorePickerCloseEvent;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.volley.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoimStoreListFragment extends BaseFragment {

    // Constants ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private static final String TAG = "MoimStoreListFragment";
    private static final String ARG_TYPE = "type";

    /**
     * Mode values passed to the adapter, which compares them on row clicks.
     */
    public static final String TYPE_SEARCH = "search";
    public static final String TYPE_SELECT = "select";

    // Variables ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private String mType;
    private ListView mListView;
    private MoimStoreListAdapter mListViewAdapter;
    private View mView;
    /**
     * True between a request and its callback; it guards against overlapping page loads.
     */
    private boolean mIsLoading = false;
    private ImageButton mBtnAbBack;

    // Constructor ++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    public static MoimStoreListFragment newInstance(String type) {
        MoimStoreListFragment fragment = new MoimStoreListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);

        fragment.setArguments(args);
        return fragment;
    }

    public MoimStoreListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mType = getArguments().getString(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_moim_store_list, container, false);

        // Action Bar
        mBtnAbBack = (ImageButton) mView.findViewById(R.id.btn_moim_store_list_ab_back);
        // The back button posts the same close event in both modes.
        mBtnAbBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyBus.post(new MoimStorePickerCloseEvent());
            }
        });

        // ListView Part
        mListView = (ListView)mView.findViewById(R.id.list_moim_store_list);
        mListViewAdapter = new MoimStoreListAdapter(getActivity());
        // Set before the adapter serves any rows, because row clicks read it.
        mListViewAdapter.setType(mType);
        mListView.setAdapter(mListViewAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Number of rows before the last screenful; once firstVisibleItem reaches it, the
                // end of the list is on screen.
                int toLoadCount = totalItemCount - visibleItemCount;
                // Paging starts only when more than 15 rows exist, so a first page of 15 or fewer
                // never triggers another load.
                if(firstVisibleItem >= toLoadCount && totalItemCount != 0 && totalItemCount > 15 && !mIsLoading){
                    // Works out the current page at 15 rows per page after subtracting 3. For
                    // example, 30 rows gives ceil(27/15) = 2, so page 3 is requested, and 45 rows
                    // gives ceil(42/15) = 3, so page 4 is requested.
                    int nowPage = (int)Math.ceil((float)(totalItemCount - 3) / (float)15);
                    loadData(nowPage + 1);
                }
            }
        });

        // The first request uses page 0.
        loadData(0);
        return mView;
    }

    // Public Functions ++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    @Override
    public void update() {

    }

    // Private Functions +++++++++++++++++++++++++++++++++++++++++++++++++++++++

    /**
     * Network Function +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
     */

    private void loadData(int page) {
        // A call that arrives while a request is pending is dropped, not queued.
        if(!mIsLoading) {
            // Cleared in success, failure and error alike, so paging can resume after any outcome.
            mIsLoading = true;
            MoimStoreController.loadList(page, new ResponseCallback() {
                @Override
                public void onSuccess(Object data) {
                    // If the reply has no "data" array, optJSONArray returns null and the adapter
                    // leaves the list unchanged.
                    JSONArray list = ((JSONObject) data).optJSONArray("data");
                    updateList(list);
                    mIsLoading = false;
                }

                @Override
                public void onFail(String msg, int code) {
                    mIsLoading = false;
                }

                @Override
                public void onError(VolleyError volleyError) {
                    mIsLoading = false;
                }
            });
        }
    }

    /**
     * The adapter appends the stores, and notifyDataSetChanged makes the ListView redraw with the
     * new count.
     */
    private void updateList(JSONArray list) {
        mListViewAdapter.update(list);
        mListViewAdapter.notifyDataSetChanged();
    }

}

/*
 * Shows one store's details in a WebView and, in the selection flow, lets the user pick that
 * store. newInstance stores the store id and mode in the arguments, and onCreate reads them back.
 * onCreateView builds the views, wires the back and select buttons according to the mode, then
 * calls loadData. loadData fetches the store through MoimStoreController; a non-null reply fills
 * mMoimStore and enables the select button, so the selection event is posted only after that
 * reply. With an id of zero or less the fragment posts a picker-close event instead of loading the
 * page, though loadData still runs.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.activity.StorePickerActivity;
import com.peldenor.dongnaemon.android.controller.MoimStoreController;
import com.peldenor.dongnaemon.android.event.MoimStorePickerCloseEvent;
import com.peldenor.dongnaemon.android.event.MoimStoreSelectedEvent;
import com.peldenor.dongnaemon.android.model.MoimStore;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.volley.ResponseCallback;

import org.json.JSONObject;

public class MoimStoreDetailFragment extends BaseFragment {

    // Constants ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private static final String TAG = "MoimStoreDetailFragment";
    /**
     * Bundle keys shared by newInstance and onCreate; if one side is renamed alone, the field
     * keeps its default of 0 or null.
     */
    private static final String ARG_ID = "store_id";
    private static final String ARG_TYPE = "type";



    /**
     * Mode values compared against mType. Any value other than TYPE_SEARCH, including null, takes
     * the selection branch in onCreateView.
     */
    public static final String TYPE_SEARCH = "search";
    public static final String TYPE_SELECT = "select";

    // Variables ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private int mId;
    /**
     * Stays null if the fragment was created without arguments.
     */
    private String mType;
    /**
     * Store parsed from the loadData reply; null until the first non-null reply arrives.
     */
    private MoimStore mMoimStore;
    private View mView;
    private ImageButton mBtnAbBack;
    private TextView mTxtAbTitle;
    private WebView mWebView;
    private Button mBtnSelect;

    // Constructor ++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    public static MoimStoreDetailFragment newInstance(int id, String type) {
        // Arguments travel in the Bundle so the framework can hand them back when it recreates the
        // fragment through the empty constructor.
        MoimStoreDetailFragment fragment = new MoimStoreDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_TYPE, type);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor the framework uses when recreating the fragment; id and mode then
     * come back through getArguments in onCreate.
     */
    public MoimStoreDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mId stays 0, which onCreateView treats as having no store.
        if (getArguments() != null) {
            mType = getArguments().getString(ARG_TYPE);
            mId = getArguments().getInt(ARG_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_moim_store_detail, container, false);

        // ActionBar Part
        mBtnAbBack = (ImageButton)mView.findViewById(R.id.btn_moim_store_detail_ab_back);
        mTxtAbTitle = (TextView)mView.findViewById(R.id.txt_moim_store_detail_title);

        mWebView = (WebView)mView.findViewById(R.id.moim_store_detail_webview);
        mBtnSelect = (Button) mView.findViewById(R.id.moim_store_detail_btn_select);
        

        // Ids of zero or less skip the page load and all button wiring.
        if (mId > 0) {
            // The page content comes from the server's webview endpoint, keyed by the store id.
            mWebView.loadUrl("http://203.0.113.10:31000/webview/moim/store?id=" + mId);
            // In search mode the host must be MainActivity, because the back click casts to it;
            // the select button is hidden.
            if (TYPE_SEARCH.equals(mType)) {
                mBtnAbBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity)getActivity()).closeFragment(MoimStoreDetailFragment.this);
                    }
                });
                mBtnSelect.setVisibility(View.GONE);
            } else {
                // Every other mode casts the host to StorePickerActivity on back clicks and shows
                // the select button.
                mBtnAbBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((StorePickerActivity)getActivity()).closeFragment(MoimStoreDetailFragment.this);
                    }
                });
                mBtnSelect.setVisibility(View.VISIBLE);
                // Stays disabled until loadData's success handler has a store, so a click cannot
                // post an event carrying a null store.
                mBtnSelect.setEnabled(false);
                mBtnSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mMoimStore is filled asynchronously by loadData, whose reply enables the
                        // button.
                        MyBus.post(new MoimStoreSelectedEvent(mMoimStore));
                    }
                });
            }
        } else {
            // Asks the picker to close through the event bus when there is no valid id.
            MyBus.post(new MoimStorePickerCloseEvent());
        }

        // Runs for every id, including zero or less.
        loadData();

        return mView;

    }

    // Public Functions ++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    @Override
    public void update() {

    }

    // Private Functions ++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private void loadData() {
        // A null reply keeps the previous mMoimStore. Failures and errors leave it untouched, and
        // the select button disabled.
        MoimStoreController.loadItem(mId, new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    // The reply is cast to JSONObject, and MoimStore builds itself from it.
                    mMoimStore = new MoimStore((JSONObject)data);
                    mBtnSelect.setEnabled(true);
                }
            }

            @Override
            public void onFail(String msg, int errCode) {

            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });

    }

}

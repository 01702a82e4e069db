/*
 * Screen that lists the users the current user has blocked, using the follow-list layout with its
 * own title. onCreateView inflates the view, sets the title, wires the back button, and starts the
 * first reloadList. reloadList shows the spinner and asks UserController.listBlock for the list.
 * On success it builds a new BlockListAdapter and attaches it to the list. A server failure shows
 * its message, and a network error shows a dialog that closes the screen. onResume and update also
 * call reloadList.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.volley.ResponseCallback;

import org.json.JSONArray;

public class BlockListFragment extends BaseFragment {
    private static final String TAG = "FollowListFragment";

    private int mId;
    private int mType;

    protected BlockListAdapter mFa;

    private User mUser;
    private User mMe;

    private View mView;
    private TextView mTxtAbTitle;
    private boolean mIsLoaded = false;

    public static BlockListFragment newInstance() {
        BlockListFragment fragment = new BlockListFragment();
        return fragment;
    }
    public BlockListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_follow_list, container, false);

        mTxtAbTitle = (TextView)mView.findViewById(R.id.txt_follow_ab_title);

        mTxtAbTitle.setText("차단 회원 관리");

        // Without a login, mMe stays null.
        if(Auth.isLogin())
            mMe = Auth.getUser();

        mView.findViewById(R.id.btn_follow_ab_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        reloadList();
        return mView;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on resume only once mIsLoaded is set, so the resume that follows onCreateView
        // does not fetch a second time.
        if(mIsLoaded) {
            reloadList();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Swaps the list and the spinner. It needs mView, so it works only after onCreateView.
     */
    public void showLoading(boolean show) {
        if (show) {
            mView.findViewById(R.id.list_follow).setVisibility(View.GONE);
            mView.findViewById(R.id.follow_list_loading).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.list_follow).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.follow_list_loading).setVisibility(View.GONE);
        }
    }

    /**
     * Depends on mView, so it must run after onCreateView sets it, which the order in onCreateView
     * ensures.
     */
    public void reloadList() {
        final ListView listView = (ListView)mView.findViewById(R.id.list_follow);

        showLoading(true);
        UserController.listBlock(new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                // A new adapter is built on each success, and setAdapter resets the list to it.
                // The data must be a JSONArray; null or empty data becomes the single placeholder
                // row.
                mFa = new BlockListAdapter(mView.getContext());
                mFa.update((JSONArray) data);
                if(listView != null)
                    listView.setAdapter(mFa);

                showLoading(false);
            }

            @Override
            public void onFail(String msg, int code) {
                // Shows the server's message and hides the spinner, while the list keeps whatever
                // adapter it already had, if any.
                MDialog.alert(getActivity(), msg);

                showLoading(false);
            }

            @Override
            public void onError(VolleyError error) {
                // The spinner stays up here, and the screen closes once the error dialog is
                // dismissed.
                failed();
            }
        });


    }

    @Override
    public void update() {
        reloadList();
    }
    public void failed() {

        String msg = getString(R.string.error_loading_content);

        MDialog.alert(getActivity(), msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

    }




}

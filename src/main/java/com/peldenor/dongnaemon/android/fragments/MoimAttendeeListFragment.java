/*
 * Lists the attendees of one moim, whose id comes from the fragment arguments. reloadList is
 * called when the enter animation ends. It asks MoimController for the attendee JSON, and on
 * success the inner ListAdapter turns that JSON into User objects. The adapter keeps at least one
 * row: an empty result becomes a placeholder User with id -1. Tapping a row opens that user's
 * profile through MainActivity, or shows the login dialog when nobody is logged in. The loading
 * indicator is shown before the request and hidden on every callback outcome.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.controller.MoimController;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.FragmentUtils;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.volley.ResponseCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link MoimAttendeeListFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class MoimAttendeeListFragment extends BaseFragment {
    /**
     * Argument key that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "moim_id";

    private View mView;
    private ListView mLikeList;
    private ListAdapter mLikeAdapter;
    private ImageButton mBtnAbBack;

    /**
     * Stays 0 when no arguments were set, and is then used as is in the request.
     */
    private int mMoimId;

    public MoimAttendeeListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param moim_id ID of Moim.
     * @return A new instance of fragment MoimAttendeeListFragment.
     */
    public static MoimAttendeeListFragment newInstance(int moim_id) {
        MoimAttendeeListFragment fragment = new MoimAttendeeListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, moim_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reading the id in onCreate means it is available when the animation triggers
            // reloadList.
            mMoimId = getArguments().getInt(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_moim_attendee_list, container, false);
        mBtnAbBack = (ImageButton)mView.findViewById(R.id.moim_attendee_list_btn_ab_back);
        mBtnAbBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mLikeList = (ListView) mView.findViewById(R.id.moim_attendee_list);
        mLikeAdapter = new ListAdapter(getActivity());
        mLikeList.setAdapter(mLikeAdapter);

        return mView;
    }

    /**
     * Every outcome (success, failure or network error) hides the loading indicator. Only success
     * replaces the list contents.
     */
    public void reloadList() {
        showLoading(true);
        MoimController.getAttendeeList(mMoimId, false, new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                showLoading(false);
                // Relies on the callback delivering a JSONArray, or null, for this request.
                mLikeAdapter.update((JSONArray) data);
                mLikeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String msg, int code) {
                showLoading(false);
            }

            @Override
            public void onError(VolleyError error) {
                showLoading(false);
            }
        });
    }

    /**
     * Toggles only the loading view. The list itself stays visible while loading.
     */
    protected void showLoading(boolean show) {
        View loading = mView.findViewById(R.id.moim_attendee_list_loading);
        if (show) {
            loading.setVisibility(View.VISIBLE);
        } else {
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * The base fragment's refresh hook is empty here, so reloading happens only through the enter
     * animation.
     */
    @Override
    public void update() {

    }

    /**
     * Backs the ListView with User objects. Both update methods guarantee at least one entry,
     * using an id -1 User as the empty placeholder.
     */
    private class ListAdapter extends BaseAdapter {
        private final static String TAG = "GridAdapter";

        private Context mContext;
        /**
         * Must be a MainActivity context for row clicks, because getView casts it when opening a
         * profile.
         */
        private List<User> mList = new ArrayList<User>();

        public ListAdapter(Context context) {
            mContext = context;
        }

        public void update(JSONArray mTopicList) {
            // A null or empty array leaves a single placeholder User with id -1. The same row
            // layout draws it, using whatever image and nickname a fresh User reports.
            if (mTopicList == null || mTopicList.length() == 0) {
                // placeholder entry for an empty list
                mList.clear();
                User tmp = new User();
                tmp.setId(-1);
                mList.add(tmp);

            } else {
                mList.clear();
                int length = mTopicList.length();
                for (int i = 0; i < length; i++) {
                    try {
                        // An element that cannot be read as a JSON object is skipped, so the list
                        // can be shorter than the array.
                        User tmp = new User(mTopicList.getJSONObject(i));
                        mList.add(tmp);
                    } catch (JSONException e) {
                    }
                }
            }

        }

        public void update(List<User> mTopicList) {
            if (mTopicList == null || mTopicList.size() == 0) {
                mList.clear();
                User tmp = new User();
                tmp.setId(-1);
                mList.add(tmp);

            } else {
                // Adopts the caller's list object itself. A later empty update then clears that
                // same list before adding the placeholder.
                mList = mTopicList;
            }
        }

        @Override
        public int getCount() {
            return (mList != null) ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // No bounds check: the position must be below getCount.
            return (mList != null) ? mList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.say_like_list_item, parent, false);
            }

            SquareImageView userIcon = (SquareImageView) row.findViewById(R.id.say_like_list_item_usericon);
            TextView userName = (TextView) row.findViewById(R.id.say_like_list_item_username);

            final User user = (User) getItem(position);

            // An empty or missing image source falls back to the placeholder drawable, loaded
            // through the same resize so every icon gets the same size.
            String img_src = user.getImgSrc();
            if (img_src != null && !TextUtils.isEmpty(img_src)) {
                String img_thumb = ImageUtils.getProfileThumbnail(img_src);
                Picasso.with(getActivity())
                        .load(img_thumb)
                        .resize(100, 100)
                        .centerCrop()
                        .placeholder(R.drawable.user_placeholder)
                        .into(userIcon);
            }
            else {
                Picasso.with(getActivity())
                        .load(R.drawable.user_placeholder)
                        .resize(100, 100)
                        .centerCrop()
                        .into(userIcon);

            }

            userName.setText(user.getNickname());


            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The id -1 placeholder row is clickable too, and opens a profile with that
                    // id.
                    if (Auth.isLogin()) {

                        ((MainActivity) mContext).openProfileFragment(user.getId());

                    } else {
                        MDialog.login(mContext);
                    }
                }
            });

            return row;
        }
    }


    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation animation = null;

        try {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            // A zero duration makes the end callback fire at once, so the list still loads.
            if (!FragmentUtils.animationEnabled())
                animation.setDuration(0);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only an entering fragment starts a load.
                    if (enter) {
                        reloadList();
                    }
                }
            });
        } catch (Exception e) {
            // When nextAnim cannot be loaded, the default animation is returned with no listener,
            // so this path starts no reload.
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return animation;
    }
}

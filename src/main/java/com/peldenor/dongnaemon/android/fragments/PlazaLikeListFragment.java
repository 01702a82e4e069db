/*
 * Lists the users who liked one Plaza item. reloadList is the only path that fills the list: it
 * shows the loading view, asks PlazaController for the likes of mItem and, on success, rebuilds
 * the inner adapter's User list from the returned JSONArray and refreshes it. mItem comes from the
 * arguments set in newInstance and read in onCreate. mView must be inflated before showLoading
 * runs.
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
import com.peldenor.dongnaemon.android.controller.PlazaController;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Plaza;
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
 * Shows the users who liked one Plaza.Item. The list is fetched once the enter animation finishes,
 * or at once when there is no enter animation.
 */
public class PlazaLikeListFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "item";

    private View mView;
    private Plaza.Item mItem;
    private ListAdapter mLikeAdapter;
    private ListView mLikeList;
    private ImageButton mBtnAbBack;

    /**
     * The item travels as a Parcelable under ARG_PARAM1, so it is restored whenever the fragment
     * is recreated from its arguments.
     */
    public static PlazaLikeListFragment newInstance(Plaza.Item item) {
        PlazaLikeListFragment fragment = new PlazaLikeListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, item);
        fragment.setArguments(args);
        return fragment;
    }

    public PlazaLikeListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mItem = getArguments().getParcelable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_say_like_list, container, false);
        mBtnAbBack = (ImageButton) mView.findViewById(R.id.say_like_btn_ab_back);
        mBtnAbBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mLikeList = (ListView) mView.findViewById(R.id.say_like_list);
        mLikeAdapter = new ListAdapter(getActivity());
        mLikeList.setAdapter(mLikeAdapter);
        return mView;
    }

    /**
     * On failure or error only the loading view is hidden, so the list keeps whatever it showed
     * before. onSuccess expects data to be a JSONArray.
     */
    public void reloadList() {
        showLoading(true);
        PlazaController.getLikeList(mItem, false, new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                showLoading(false);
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
     * Looks the loading view up in mView on each call, so this works only after onCreateView has
     * set mView.
     */
    protected void showLoading(boolean show) {
        View loading = mView.findViewById(R.id.say_like_list_loading);
        if (show) {
            loading.setVisibility(View.VISIBLE);
        } else {
            loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void update() {

    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation anim;
        try {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (!FragmentUtils.animationEnabled()) {
                anim.setDuration(0);
            }
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (enter) {
                        reloadList();
                    }
                }
            });
        } catch (Exception e) {
            // When nextAnim cannot be loaded, for example when it is 0, the default animation is
            // used with no listener attached, so an entering fragment loads its list right away.
            anim = super.onCreateAnimation(transit, enter, nextAnim);
            if (enter) {
                reloadList();
            }
        }
        return anim;
    }

    /**
     * Adapter over User objects. update turns the server's JSONArray into Users, and a null or
     * empty result becomes one placeholder User.
     */
    private class ListAdapter extends BaseAdapter {
        private static final String TAG = "GridAdapter";

        private Context mContext;

        private List<User> mList = new ArrayList<User>();

        public ListAdapter(Context c) {
            mContext = c;
        }

        /**
         * Replaces the contents with one User per entry; entries whose getJSONObject or User
         * constructor throws JSONException are skipped silently. A null or empty array leaves a
         * single User whose id is set to -1, which getView draws like any other row.
         */
        public void update(JSONArray mTopicList) {
            if (mTopicList != null && mTopicList.length() != 0) {
                mList.clear();
                User tmp;
                int length = mTopicList.length();
                for (int i = 0; i < length; i++) {
                    try {
                        tmp = new User(mTopicList.getJSONObject(i));
                        mList.add(tmp);
                    } catch (JSONException e) {
                    }
                }
            } else {
                mList.clear();
                User tmp = new User();
                tmp.setId(-1);
                mList.add(tmp);
            }
        }

        public void update(List<User> mTopicList) {
            if (mTopicList != null && mTopicList.size() != 0) {
                // A non-empty list is adopted as it is, not copied, so the caller's later changes
                // to it show in the adapter.
                mList = mTopicList;
            } else {
                mList.clear();
                User tmp = new User();
                tmp.setId(-1);
                mList.add(tmp);
            }
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mList != null ? mList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Rows are recycled. The layout is inflated only when convertView is null, and every
            // view, including the click listener, is rebound below so a reused row never keeps the
            // previous user.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.say_like_list_item, parent, false);
            }

            SquareImageView userIcon = (SquareImageView) row.findViewById(R.id.say_like_list_item_usericon);
            TextView userName = (TextView) row.findViewById(R.id.say_like_list_item_username);
            final User user = (User) getItem(position);

            String img_src = user.getImgSrc();
            if (img_src != null && !TextUtils.isEmpty(img_src)) {
                String img_thumb = ImageUtils.getProfileThumbnail(img_src);

                Picasso.with(getActivity())
                        .load(img_thumb)
                        .resize(100, 100)
                        .centerCrop()
                        .placeholder(R.drawable.user_placeholder)
                        .into(userIcon);

            } else {
                Picasso.with(getActivity())
                        .load(R.drawable.user_placeholder)
                        .resize(100, 100)
                        .centerCrop()
                        .into(userIcon);
            }
            userName.setText(user.getNickname());

            // Opening the profile casts mContext, the activity passed in onCreateView, to
            // MainActivity, so the host must be a MainActivity. Signed-out users get the login
            // dialog instead.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Auth.isLogin()) {
                        ((MainActivity)mContext).openProfileFragment(user.getId());
                    } else {
                        MDialog.login(mContext);
                    }
                }
            });

            return row;
        }
    }
}

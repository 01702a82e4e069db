/*
 * Shows a list of users for one moim. newInstance stores the moim id in the arguments, onCreate
 * reads it back, and onCreateView inflates the layout and attaches an empty ListAdapter. Data
 * loads only when the enter animation ends, which calls reloadList. reloadList shows the loading
 * view, requests the list through SayController.getLikeList and, on success, hands the JSONArray
 * to the adapter and redraws. Each row shows an avatar and nickname; tapping it opens that user's
 * profile when logged in, or a login dialog otherwise.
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
import com.peldenor.dongnaemon.android.controller.SayController;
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

public class MoimJoinListFragment extends BaseFragment {

    /**
     * Set from the arguments in onCreate; it stays 0 if no arguments were supplied.
     */
    private int mMoimId;

    private View mView;
    private ImageButton mBtnAbBack;
    private ListAdapter mJoinAdapter;
    private ListView mJoinList;

    private static final String ARG_PARAM1 = "moim_id";

    /**
     * Use this instead of the constructor so the id survives recreation: Android rebuilds
     * fragments with the empty constructor and restores the arguments Bundle, which onCreate
     * reads.
     */
    public static MoimJoinListFragment newInstance(int moim_id) {
        MoimJoinListFragment fragment = new MoimJoinListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, moim_id);
        fragment.setArguments(args);
        return fragment;
    }

    public MoimJoinListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMoimId = getArguments().getInt(ARG_PARAM1);
        }
    }

    /**
     * mView is kept so showLoading can look up the loading view later, and the back button closes
     * the fragment through finish.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_say_like_list, container, false);
        mBtnAbBack = (ImageButton) mView.findViewById(R.id.say_like_btn_ab_back);
        mBtnAbBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mJoinList = (ListView) mView.findViewById(R.id.say_like_list);
        // getActivity() becomes the adapter's context, which getView later casts to MainActivity
        // when a row is tapped.
        mJoinAdapter = new ListAdapter(getActivity());
        mJoinList.setAdapter(mJoinAdapter);

        return mView;
    }

    /**
     * Called from the enter-animation listener. Success, failure and network error all hide the
     * loading view again. Only success changes the rows, so after a failure the previous rows stay
     * on screen.
     */
    public void reloadList() {
        showLoading(true);
        SayController.getLikeList(mMoimId, false, new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                showLoading(false);
                // The result is cast to JSONArray, and update replaces the adapter's rows; an
                // empty or null array leaves one placeholder row.
                mJoinAdapter.update((JSONArray) data);
                mJoinAdapter.notifyDataSetChanged();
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

    @Override
    public void update() {
    }

    /**
     * Looks the view up in mView on each call, so it must only run after onCreateView has set
     * mView.
     */
    protected void showLoading(boolean visible) {
        View loadingView = mView.findViewById(R.id.moim_join_list_loading); //로딩 뷰
        if (visible) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the requested transition and cuts its duration to zero when
     * FragmentUtils.animationEnabled() is false, so onAnimationEnd still fires and reloadList
     * still runs on enter. If loading throws, for example when nextAnim is 0 and no resource
     * matches, the superclass result is used and no listener is attached, so the list is not
     * loaded by this path.
     */
    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation result;
        try {
            result = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            if (!FragmentUtils.animationEnabled())
                result.setDuration(0);

            result.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Exit animations also end here; only the entering one fetches data.
                    if (enter) {
                        reloadList();
                    }
                }
            });
        } catch (Exception e) {
            result = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return result;
    }

    /**
     * Holds User rows built from JSON. An empty result becomes a single User with id -1, so the
     * list shows one row instead of none.
     */
    private class ListAdapter extends BaseAdapter {
        private static final String TAG = "GridAdapter";
        private Context mContext;

        private List<User> mList;

        public ListAdapter(Context c) {
            mList = new ArrayList<>();
            mContext = c;
        }

        /**
         * Clears the rows, then rebuilds them from the array. Any element whose read throws
         * JSONException is skipped silently, so 3 entries with one unreadable entry give 2 rows.
         */
        public void update(JSONArray mTopicList) {
            if (mTopicList == null || mTopicList.length() == 0) {
                // Empty result: keep a single placeholder user with id -1
                mList.clear();
                User tmp = new User();
                tmp.setId(-1);
                mList.add(tmp);
            } else {
                mList.clear();
                int length = mTopicList.length();
                for (int i = 0; i < length; ++i) {
                    try {
                        User tmp = new User(mTopicList.getJSONObject(i));
                        mList.add(tmp);
                    } catch (JSONException e) {
                    }
                }
            }
        }

        /**
         * Unlike the JSONArray overload, a non-empty list is stored by reference, so later changes
         * to the caller's list show up in the adapter.
         */
        public void update(List<User> mTopicList) {
            if (mTopicList == null || mTopicList.size() == 0) {
                mList.clear();
                User tmp = new User();
                tmp.setId(-1);
                mList.add(tmp);
            } else {
                mList = mTopicList;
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
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.moim_join_list_item, parent, false);
            }

            final SquareImageView userIcon = (SquareImageView) row.findViewById(R.id.moim_join_list_item_usericon);
            TextView userName = (TextView) row.findViewById(R.id.moim_join_list_item_username);

            final User user = (User) getItem(position);
            String img_src = user.getImgSrc();
            // With no image path the bundled placeholder is shown. Otherwise a thumbnail URL built
            // by ImageUtils is loaded, with the placeholder shown until it arrives. Both are
            // resized to 100 by 100 and center-cropped.
            if (img_src == null || TextUtils.isEmpty(img_src)) {
                Picasso.with(getActivity()).load(R.drawable.user_placeholder).resize(100, 100).centerCrop().into(userIcon);
            } else {
                String img_thumb = ImageUtils.getProfileThumbnail(img_src);
                Picasso.with(getActivity()).load(img_thumb).resize(100, 100).centerCrop().placeholder(R.drawable.user_placeholder).into(userIcon);
            }
            userName.setText(user.getNickname());

            // The listener is replaced on every bind, so a recycled row opens the user it now
            // shows. The cast assumes the adapter's context is a MainActivity.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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

}

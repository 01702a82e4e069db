/*
 * Displays one say, fetched by the id given to newInstance, with its author, relative time and
 * distance, linked body text, optional image, like and comment counts, the icons of users who
 * liked it and its comments in pages. Users can like it, comment on it, and delete or report it or
 * its comments. onCreateView builds the layout behind a loading spinner; when the enter animation
 * ends, onCreateAnimation calls loadData, which fetches the say on a background thread and then
 * runs updateUI, updateLikeList and updateComment in that order. mSay and mComments are shared by
 * these methods and by the click handlers, which read them at tap time, while GridAdapter draws
 * the likers that updateLikeList fetches. Liking and posting need a signed-in user with a profile
 * image, and the say's overflow menu and author links send guests to a login prompt.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.ImageViewActivity;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.controller.ReportController;
import com.peldenor.dongnaemon.android.controller.SayController;
import com.peldenor.dongnaemon.android.event.ReloadSayListEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Report;
import com.peldenor.dongnaemon.android.model.Say;
import com.peldenor.dongnaemon.android.model.SayComment;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.DateConverter;
import com.peldenor.util.DisplayUtil;
import com.peldenor.util.FragmentUtils;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.geo.LocationFinder;
import com.peldenor.util.picasso.transformations.RoundCornersTransformation;
import com.peldenor.util.volley.ResponseCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SayDetailFragment extends BaseFragment {

    /**
     * Key under which newInstance stores the say id and onCreate reads it back from the arguments
     * bundle, which the framework keeps when it re-creates the fragment.
     */
    private static final String ARG_ID = "id";

    /**
     * Guard set while a comment page request is in flight; updateComment ignores calls until
     * onSuccess, onFail or onError clears it, so repeated taps on the load button send one request
     * at a time.
     */
    protected boolean mIsUpdatingComment = false;
    /**
     * Comments held so far, in the order they were added: each loaded page is appended at the end,
     * and a newly posted comment is inserted at index 0. The id of its last element is the paging
     * cursor for the next load, and its size is compared with the say's comment count to decide
     * whether the load button stays visible.
     */
    private List<SayComment> mComments = new ArrayList<SayComment>();

    /**
     * Id of the shown say; stays 0 when no arguments were supplied, and loadData treats any value
     * of 0 or below as a failure.
     */
    private int mId = 0;

    /**
     * Say fetched by loadData; null until that background call returns, so updateUI, updateComment
     * and the like handlers only make sense after a successful load.
     */
    private Say mSay;
    private View mView;

    private EditText mSayComment;
    private Button mSayCommentPost;
    private LinearLayout mCommentList;
    private Button mCommentLoadBtn;
    private GridView mGridLikeList;

    private GridAdapter mGridAdapter;

    /**
     * Created on first use by showProgress and reused for every later comment post.
     */
    private ProgressDialog mProgressDialog;
    private User mMe;

    /**
     * No-argument constructor the framework needs to re-create the fragment; the say id comes from
     * the arguments that newInstance sets, not from the constructor.
     */
    public SayDetailFragment() {
    }

    /**
     * Factory to use instead of the constructor: the id travels in the arguments bundle, so a
     * fragment rebuilt by the system still knows which say to show.
     */
    public static SayDetailFragment newInstance(int sayId) {
        SayDetailFragment fragment = new SayDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, sayId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments mId keeps 0, and loadData then goes straight to failed(), which closes the
     * screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mId = getArguments().getInt(ARG_ID);
        }
    }

    private void hideView(View v) {
        v.setVisibility(View.GONE);
    }

    private void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    // Shows the icons of users who liked the say, followed by a "more" item (id 0)
    private class GridAdapter extends BaseAdapter {
        /**
         * Backing list shared by getCount, getItem and getView; it starts empty, so the grid draws
         * no cells before the first update.
         */
        private List<User> mList = new ArrayList<User>();

		public GridAdapter() {
		}

        /**
         * Rebuilds the list from the like-list response. Each entry that getJSONObject can read
         * becomes a User; entries that throw are skipped without notice. A sentinel User with id 0
         * is appended last and drawn as the "more" chevron, so three likers give four cells. A
         * null or empty array empties the list and hides the grid.
         */
        public void update(JSONArray mTopicList) {
            if (mTopicList == null || mTopicList.length() == 0) {
                mList.clear();
                hideView(mGridLikeList);
            } else {
                mList.clear();
                showView(mGridLikeList);
                final int length = mTopicList.length();
                for (int i = 0; i < length; i++) {
                    try {
                        User tmp = new User(mTopicList.getJSONObject(i));
                        mList.add(tmp);
                    } catch (JSONException e) {
                    }
                }
                User tmp = new User();
                tmp.setId(0);
                mList.add(tmp);
            }
        }

        /**
         * Uses the given list itself as the backing list, not a copy, and adds no sentinel, so the
         * caller must include the "more" entry if one is wanted; a null or empty list hides the
         * grid.
         */
        public void update(List<User> mTopicList) {
            if (mTopicList == null || mTopicList.size() == 0) {
                mList.clear();
                hideView(mGridLikeList);
            } else {
                mList = mTopicList;
                showView(mGridLikeList);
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
            // Every item reports id 0, so the grid relies on positions alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused as they are; the border background and rounded corners are
            // applied only when a new cell is created.
            SquareImageView row = (SquareImageView) convertView;
            if (row == null) {
                row = new SquareImageView(getActivity());
                row.setBackgroundResource(R.drawable.border_photo);
                row.setCorner(true);
            }
            final User user = (User) getItem(position);

            // A negative id hides the whole grid rather than just this cell; id 0 is the sentinel,
            // drawn as a chevron on a transparent background.
            if (user.getId() < 0) {
                hideView(mGridLikeList);
            } else if (user.getId() == 0) {
                showView(mGridLikeList);
                row.setBackgroundResource(R.color.transparent);

                // Cancelling any pending load for this view first keeps a recycled cell from later
                // receiving the image requested for its previous position.
                Picasso.with(getActivity()).cancelRequest(row);

                Picasso.with(getActivity()).load(R.drawable.btn_chevron_right_n)
                        .fit()
                        .into(row);
            } else {
                showView(mGridLikeList);
                // 5 dp converted to pixels is the corner radius of the rounded thumbnail.
                int margin = (int) DisplayUtil
                        .DpToPixel(5);
                RoundCornersTransformation rct = new RoundCornersTransformation(margin);

                String img_src = user.getImgSrc();

                Picasso.with(getActivity()).cancelRequest(row);

                // A null or empty image source falls back to the placeholder drawable, passed
                // through the same resize and rounding so all cells match.
                if (img_src != null && !TextUtils.isEmpty(img_src)) {
                    String img_thumb = ImageUtils.getProfileThumbnail(img_src);
                    Picasso.with(getActivity()).load(img_thumb)
                            .resize(100, 100)
                            .centerCrop()
                            .transform(rct)
                            .placeholder(R.drawable.user_placeholder)
                            .into(row);
                } else {
                    Picasso.with(getActivity()).load(R.drawable.user_placeholder)
                            .resize(100, 100)
                            .centerCrop()
                            .transform(rct)
                            .into(row);
                }
            }
            // A new listener is set on every bind, so a recycled cell always acts for the user now
            // at its position.
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Real users open their profile; the sentinel with id 0, and any id below it,
                    // open the full like list for this say.
                    if (user.getId() > 0) {
                        ((MainActivity) getActivity())
                                .openProfileFragment(user.getId());
                    } else {
                        ((MainActivity) getActivity())
                                .openSayLikeListFragment(mId);
                    }
                }
            });

            return row;
        }
    }

    /**
     * Shows an error alert with mId appended and closes the fragment when the user confirms. If
     * building the alert throws, for example because getString fails once the fragment is no
     * longer attached, the fragment is closed at once instead.
     */
    public void failed() {
        try {
            String msg = getString(R.string.error_loading_say);
            MDialog.alert(getActivity(),
                    msg + " (error no: " + mId + ")",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            );
        } catch (Exception e) {

            finish();
        }
    }

    /**
     * Swaps between the spinner and the whole content block; onCreateView shows the spinner, and
     * it stays until loadData's result arrives.
     */
    public void showLoading(boolean show) {
        if (show) {
            mView.findViewById(R.id.say_detail_content).setVisibility(View.GONE);
            mView.findViewById(R.id.say_detail_loading).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.say_detail_content).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.say_detail_loading).setVisibility(View.GONE);
        }
    }

    /**
     * Hiding the spinner does not bring the load button back; updateComment decides its visibility
     * from the loaded and total counts.
     */
    public void showCommentLoading(boolean show) {
        if (show) {
            mView.findViewById(R.id.say_detail_comment_btn_load).setVisibility(View.GONE);
            mView.findViewById(R.id.say_detail_comment_loading).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.say_detail_comment_loading).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_say_detail, container, false);
        // The content stays hidden until loadData, started when the enter animation ends, switches
        // it back.
        showLoading(true);

        // The adapter is attached before any data arrives; the grid stays empty until
        // updateLikeList fills it.
        mGridLikeList = (GridView) mView.findViewById(R.id.say_detail_like_list);
        mGridAdapter = new GridAdapter();
        mGridLikeList.setAdapter(mGridAdapter);

        mView.findViewById(R.id.btn_say_detail_ab_back)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        // Posting goes through attemptPostComment, which repeats the login, image and length
        // checks whatever the button state.
        mSayCommentPost = (Button) mView.findViewById(R.id.say_detail_btn_post_comment);
        mSayCommentPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptPostComment();
            }
        });

        mSayComment = (EditText) mView.findViewById(R.id.say_detail_txt_post_body);
        // Keeps the post button enabled only while the trimmed text is non-empty, so input of only
        // spaces leaves it disabled.
        mSayComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String body = mSayComment.getText().toString().trim();
                if (body.length() > 0) {
                    mSayCommentPost.setEnabled(true);
                } else {
                    mSayCommentPost.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // The comment container and its load button are kept in fields for the paging and
        // row-insert methods below.
        mCommentList = ((LinearLayout) mView.findViewById(R.id.say_detail_comments));
        mCommentLoadBtn = ((Button) mView.findViewById(R.id.say_detail_comment_btn_load));
        // Each tap asks for the next page; updateComment ignores taps while a request is running.
        mCommentLoadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateComment();
            }
        });
        // Hidden until a comment page shows that more comments remain.
        mCommentLoadBtn.setVisibility(View.GONE);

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
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Hides the soft keyboard whenever the fragment is resumed or paused, so it does not
            // stay open over other screens; any failure, such as a missing activity or view, is
            // only logged.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mView.findViewById(R.id.say_detail_txt_post_body).getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mView.findViewById(R.id.say_detail_txt_post_body).getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update() {
    }

    /**
     * Loads the say and the current user on a background thread, then fills the screen on the main
     * thread: updateUI binds the say, while updateLikeList and updateComment start their own
     * network requests. A false result, a cancelled task or an id of 0 or below all end in
     * failed(), which closes the fragment.
     */
    private void loadData() {
        if (mId > 0) {
            showLoading(true);
            AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Boolean doInBackground(String... params) {
                    mMe = Auth.getUser();
                    // SayController.get returns the say directly rather than through a callback,
                    // so it blocks this worker thread until done; a null say means the load
                    // failed.
                    mSay = SayController.get(mId);
                    return mSay != null;
                }

                @Override
                protected void onProgressUpdate(Integer... progress) {
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        try {
                            // Exceptions in any of the three update steps are only logged, and the
                            // finally block still reveals the content, so a partly bound screen
                            // shows rather than an endless spinner.
                            showLoading(false);

                            updateUI();
                            updateLikeList();
                            updateComment();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            showLoading(false);
                        }
                    } else {
                        failed();
                    }
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    failed();
                }
            };

            // executeOnExecutor exists only from Honeycomb on, where plain execute runs tasks one
            // at a time on a single serial thread; the thread pool lets this load run without
            // waiting behind other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {
            failed();
        }
    }

    /**
     * Binds mSay to the header, body, counters and image and installs the click handlers for
     * author, image, like, comment and the overflow menu. Everything runs inside one try whose
     * catch is empty, so an exception at any step leaves the remaining views and listeners unset
     * with no message.
     */
    private void updateUI() {

        SquareImageView userIcon = (SquareImageView) mView.findViewById(R.id.say_detail_usericon);
        userIcon.setCorner(true);
        TextView userName = (TextView) mView.findViewById(R.id.say_detail_username);
        TextView timestamp = (TextView) mView.findViewById(R.id.say_detail_timestamp);
        TextView body = (TextView) mView.findViewById(R.id.say_detail_body);
        final SquareImageView sayImage = (SquareImageView) mView.findViewById(R.id.say_image);

        RelativeLayout btnLike = (RelativeLayout) mView.findViewById(R.id.say_detail_btn_like);
        // Final so the like callbacks can relabel the button once the server answers.
        final TextView btnLikeText = (TextView) mView.findViewById(R.id.say_detail_btn_like_text);
        RelativeLayout btnComment = (RelativeLayout) mView.findViewById(R.id.say_detail_btn_comment);

        final TextView cnt_like = ((TextView) mView.findViewById(R.id.say_detail_item_like_cnt));
        final TextView cnt_comment = ((TextView) mView.findViewById(R.id.say_detail_item_comment_cnt));

        try {
            // Copied into finals so the anonymous listeners below can capture them.
            final int say_id = mSay.getId();
            final int userId = mSay.getUserId();
            int margin = (int) DisplayUtil.DpToPixel(5);
            RoundCornersTransformation rct = new RoundCornersTransformation(margin);


            // The author icon is loaded as a 200 by 200 rounded thumbnail derived from the icon
            // URL, with the placeholder shown until it arrives.
            String img_thumb = ImageUtils.getProfileThumbnail(mSay.getUserIcon());
            Picasso.with(getActivity()).load(img_thumb)
                    .resize(200, 200)
                    .centerCrop()
                    .transform(rct)
                    .placeholder(R.drawable.user_placeholder)
                    .into(userIcon);

            userName.setText(mSay.getUserName());

            // Distance is measured from the signed-in user's stored position, or for a guest from
            // the last known device location. Any coordinate at or below 0 turns it off: a user at
            // 37.5, 127.0 gets the time followed by the distance, while a user stored at 0, 0 gets
            // only the time and does not fall back to the device location.
            boolean showDistance = false;
            double latitude = 0.0;
            double longitude = 0.0;
            User u = Auth.getUser();
            if (u != null) {
                latitude = u.getLatitude();
                longitude = u.getLongitude();
                showDistance = true;
            } else {

                Location l = LocationFinder.getLastLocation();
                if (l != null) {
                    latitude = l.getLatitude();
                    longitude = l.getLongitude();
                    showDistance = true;
                }
            }
            if (latitude <= 0.0 || longitude <= 0.0) {
                showDistance = false;
            }

            String time = DateConverter.timestampToRelativeString(getActivity(), mSay.getCreatedAt());
            if (showDistance) {
                String distanceStr = LocationFinder.getRelativeDistance(
                        LocationFinder.getDistance(latitude, longitude, mSay.getLatitude(), mSay.getLongitude()));

                timestamp.setText(time + ", " + distanceStr);

            } else {
                timestamp.setText(time);
            }

            body.setText(mSay.getBody());
            // Linkify scans the text already set on the view, so it must run after setText; web
            // addresses in the body become tappable.
            Linkify.addLinks(body, Linkify.WEB_URLS);
            final String sayImageUrl = mSay.getImgSrc();

            // The counters are stored as plain decimal text, which the like and comment handlers
            // later parse back with Integer.parseInt.
            cnt_like.setText("" + mSay.getCntLike());
            cnt_comment.setText("" + mSay.getCntComment());

            // The label names the action a tap will perform: unlike when already liked, like
            // otherwise.
            if (mSay.isLiked()) {
                btnLikeText.setText(getString(R.string.action_unlike));
            } else {
                btnLikeText.setText(getString(R.string.action_like));
            }

            // A null, blank or whitespace-only URL counts as no image, and the view is removed
            // from the layout.
            if (sayImageUrl != null && sayImageUrl.trim().length() > 0) {
                sayImage.setVisibility(View.VISIBLE);

                // Clearing the drawable and cancelling pending requests keeps an earlier image
                // from showing while the new thumbnail loads.
                sayImage.setImageDrawable(null);
                sayImage.setSquare(true);

                Picasso.with(getActivity()).cancelRequest(sayImage);

                // Thumbnail URL of the say image
                String img_thumb_say = ImageUtils.getSayThumbnail(sayImageUrl);

                Picasso.with(getActivity()).load(img_thumb_say)
                        .centerInside()
                        .fit()
                        .into(sayImage);

                sayImage.setSquare(false);
            } else {
                sayImage.setVisibility(View.GONE);

                sayImage.setImageDrawable(null);
                sayImage.setSquare(false);
            }

            // The author's profile opens only for signed-in users; guests get the login dialog.
            userIcon.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (Auth.isLogin()) {
                        ((MainActivity) getActivity())
                                .openProfileFragment(userId);
                    } else {
                        MDialog.login(getActivity());
                    }
                }
            });

            userName.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (Auth.isLogin()) {
                        ((MainActivity) getActivity())
                                .openProfileFragment(userId);
                    } else {
                        MDialog.login(getActivity());
                    }
                }
            });

            sayImage.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Opens the full-screen viewer with the original image URL, not the thumbnail,
                    // in the "image" extra.
                    Intent intent = new Intent(getActivity(), ImageViewActivity.class);
                    intent.putExtra("image", sayImageUrl);
                    getActivity().startActivity(intent);
                }
            });

            btnLike.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // A guest goes on to the login prompt below. A signed-in user also needs a
                    // non-empty profile image, read at the tap as the user may have logged in
                    // since loadData; without one, only the profile edit screen is offered.
                    String img_src = Auth.isLogin() ? Auth.getUser().getImgSrc() : null;
                    if (!Auth.isLogin() || img_src != null && !TextUtils.isEmpty(img_src)) {
                        if (Auth.isLogin()) {
                            // mSay.isLiked is read at tap time and flipped only after the server
                            // confirms, so each tap acts on the last confirmed state; on failure
                            // or error nothing changes on screen.
                            if (mSay.isLiked()) {
                                SayController.unlike(say_id, new ResponseCallback() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        // The new count comes from the displayed text, e.g. "5"
                                        // becomes 4, and is written to both the label and mSay;
                                        // the liker icons are then fetched again.
                                        int c = Integer.parseInt(cnt_like.getText().toString()) - 1;
                                        cnt_like.setText("" + c);
                                        mSay.setCntLike(c);
                                        mSay.setLiked(false);

                                        String txt = getString(R.string.action_like);
                                        btnLikeText.setText(txt);

                                        updateLikeList();
                                    }

                                    @Override
                                    public void onFail(String msg, int code) {

                                    }

                                    @Override
                                    public void onError(VolleyError error) {

                                    }
                                });

                            } else {
                                SayController.like(say_id, new ResponseCallback() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        // Mirror of the unlike path, adding one, e.g. "5" becomes
                                        // 6, and switching the label to the unlike action.
                                        int c = Integer.parseInt(cnt_like.getText().toString()) + 1;
                                        cnt_like.setText("" + c);
                                        mSay.setCntLike(c);
                                        mSay.setLiked(true);

                                        String txt = getString(R.string.action_unlike);
                                        btnLikeText.setText(txt);

                                        updateLikeList();
                                    }

                                    @Override
                                    public void onFail(String msg, int code) {

                                    }

                                    @Override
                                    public void onError(VolleyError error) {

                                    }
                                });
                            }
                        } else {
                            MDialog.login(getActivity());
                        }
                    } else {
                        String msg = getString(R.string.msg_confirm_profile_portrait);
                        MDialog.confirm(getActivity(),
                                msg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((MainActivity) getActivity())
                                                .openMyProfileEditFragment();
                                    }
                                },
                                null
                        );
                    }
                }
            });

            // Focuses the comment input; only if focus succeeded does it ask the activity's window
            // to keep the soft keyboard visible, a mode that stays set on that window afterwards.
            btnComment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mView.findViewById(R.id.say_detail_txt_post_body).requestFocus()) {
                        getActivity()
                                .getWindow()
                                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            // Overflow menu for the say: its author sees delete and cancel, anyone else report and
            // cancel, and guests are sent to log in instead.
            mView.findViewById(R.id.say_detail_btn_report).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Auth.isLogin()) {
                        final User user = Auth.getUser();

                        String[] items;
                        if (userId == user.getId()) {
                            items = new String[]{
                                    getString(R.string.action_delete),
                                    getString(R.string.action_cancel)
                            };
                        } else if (userId == user.getId()) {
                            items = new String[]{
                                    getString(R.string.action_edit),
                                    getString(R.string.action_cancel)
                            };
                        } else {
                            items = new String[]{
                                    getString(R.string.action_report),
                                    getString(R.string.action_cancel)
                            };
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index of the tapped item, so 0 is the first entry
                                // of items; choosing cancel, index 1, runs none of the branches
                                // and only dismisses.
                                if (which == 0 && userId == user.getId()) {

                                    // On success the feed reloads without the say, and the
                                    // fragment closes right after showing the alert.
                                    SayController.delete(getActivity(), say_id, new ResponseCallback() {
                                        @Override
                                        public void onSuccess(Object data) {
                                            MyBus.post(new ReloadSayListEvent());
                                            String msg = getString(R.string.msg_deleted);
                                            MDialog.alert(getActivity(), msg);
                                            finish();
                                        }

                                        @Override
                                        public void onFail(String msg, int code) {
                                            String error = getString(R.string.error_cannot_delete);
                                            MDialog.alert(getActivity(), error + " : " + msg);
                                        }

                                        @Override
                                        public void onError(VolleyError error) {
                                            String msg = getString(R.string.error_occured);
                                            MDialog.alert(getActivity(), msg + " : " + error.toString());
                                        }
                                    });


                                } else if (which == 0 && userId == user.getId()) {

                                    SayController.edit(getActivity(), say_id, new ResponseCallback() {
                                        @Override
                                        public void onSuccess(Object data) {
                                            String msg = getString(R.string.msg_edited);
                                            MDialog.alert(getActivity(), msg);
                                            finish();
                                        }

                                        @Override
                                        public void onFail(String msg, int code) {
                                            String error = getString(R.string.error_cannot_edit);
                                            MDialog.alert(getActivity(), error + " : " + msg);
                                        }

                                        @Override
                                        public void onError(VolleyError error) {
                                            String msg = getString(R.string.error_occured);
                                            MDialog.alert(getActivity(), msg + " : " + error.toString());
                                        }
                                    });

                                } else if (which == 0) {

                                    // A report carries the target kind, the say id, the reporting
                                    // user's id and a fixed reason text, and ReportController
                                    // sends it.
                                    Report report = new Report();
                                    report.setTarget("SAY");
                                    report.setTargetId(say_id);
                                    report.setUserId(user.getId());
                                    report.setReason("소문 신고");

                                    ReportController.report(getActivity(), report);
                                }

                                // Runs for every choice, including cancel, right after any request
                                // has been started.
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else {
                        MDialog.login(getActivity());
                    }
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Fetches the users who liked this say and refills the grid, where the adapter appends the
     * "more" cell. Failures and errors are ignored, leaving the previous icons in place. Called
     * after the first load and after each confirmed like or unlike.
     */
    protected void updateLikeList() {
        SayController.getLikeList(mId, true, new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                mGridAdapter.update((JSONArray) data);
                mGridAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String msg, int code) {

            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Posting needs a signed-in user, asked to log in otherwise, and a profile image, as liking
     * does. The trimmed body must be 1 to 500 characters: 500 passes, 501 is rejected with an
     * alert.
     */
    protected void attemptPostComment() {
        final String commentBody = mSayComment.getText().toString().trim();
        // Looked up now so the task's onPostExecute can increment the displayed count.
        final TextView cnt_comment = ((TextView) mView.findViewById(R.id.say_detail_item_comment_cnt));
        if (!Auth.isLogin()) {
            MDialog.login(getActivity());
            return;
        }
        String img_src = Auth.getUser().getImgSrc();
        // Same profile-image requirement as liking; without an image the user is offered the
        // profile edit screen instead.
        if (img_src != null && !TextUtils.isEmpty(img_src)) {
            if (TextUtils.isEmpty(commentBody)) {
                String msg = getString(R.string.error_comment_body_required);
                MDialog.alert(getActivity(), msg);
            } else if (commentBody.length() > 500) {
                String msg = getString(R.string.error_comment_too_long);
                MDialog.alert(getActivity(), msg);
            } else if (commentBody.length() > 0) {
                AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {

                    private JSONObject mCommentResult;
                    private User mMe;

                    @Override
                    protected void onPreExecute() {
                        // Shown on the main thread before the request starts and hidden again in
                        // every outcome, including cancellation.
                        showProgress(true);
                        super.onPreExecute();
                    }

                    // This task's own mMe shadows the field and is read off the main thread before
                    // posting. A null result counts as failure, and the typed text stays.
                    @Override
                    protected Boolean doInBackground(String... params) {
                        mMe = Auth.getUser();
                        mCommentResult = SayController.postComment(mId, mMe.getId(), commentBody);
                        return mCommentResult != null;
                    }

                    @Override
                    protected void onProgressUpdate(Integer... progress) {
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // On success the input is cleared, and the new comment is added to the
                        // front of mComments (newest first) and to the bottom of the list. The
                        // displayed count goes up by one, e.g. "3" to "4". The progress dialog is
                        // also hidden in finally, even if parsing the result throws.
                        if (result) {
                            try {
                                showProgress(false);

                                mSayComment.setText("");
                                SayComment tmp = new SayComment(mCommentResult);
                                mComments.add(0, tmp);
                                appendComment(tmp);

                                int c = Integer.parseInt(cnt_comment.getText().toString()) + 1;
                                cnt_comment.setText("" + c);
                                mSay.setCntComment(c);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                showProgress(false);
                            }
                        } else {
                            showProgress(false);
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        showProgress(false);
                    }
                };

                // Unlike loadData, this uses plain execute, so from Honeycomb on it can wait
                // behind other AsyncTasks run the same way.
                task.execute();

            }
        } else {
            String msg = getString(R.string.msg_confirm_profile_portrait);
            MDialog.confirm(getActivity(),
                    msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainActivity) getActivity())
                                    .openMyProfileEditFragment();
                        }
                    },
                    null
            );
        }
    }

    /**
     * Creates the dialog lazily from the current activity and reuses it afterwards. Hiding calls
     * dismiss, which onPostExecute may call twice in a row on success; dismissing a dialog that is
     * already hidden has no effect.
     */
    private void showProgress(boolean show) {

        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
        }

        if (show) {
            mProgressDialog.setTitle(getString(R.string.msg_wait));
            mProgressDialog.setMessage(getString(R.string.msg_writing_comment));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Loads the next page of comments for mSay. The cursor is the id of the last element of
     * mComments, or 0 when nothing is loaded yet. Each returned comment goes to the top of the
     * on-screen list while the page is appended to mComments, so the screen shows each page in
     * reverse response order: a page of ids 9, 8, 7 appears as 7, 8, 9 from the top, and the next
     * request sends 7.
     */
    private void updateComment() {

        if (!mIsUpdatingComment) {
            mIsUpdatingComment = true;

            int last_index = mComments.size() - 1;
            int last_id = 0;
            // last_index is -1 for an empty list, so it is read only after the size check.
            if (mComments.size() > 0) {
                last_id = mComments.get(last_index).getId();
            }

            showCommentLoading(true);
            SayController.loadComment(mSay.getId(), last_id, new ResponseCallback() {
                @Override
                public void onSuccess(Object response) {
                    JSONArray list = (JSONArray) response;

                    // success
                    if (list != null) {
                        // A null list and an empty page both skip straight to clearing the flag.
                        final int length = list.length();
                        if (length > 0) {
                            ArrayList<SayComment> tmp_list = new ArrayList<SayComment>();
                            for (int i = 0; i < length; i++) {
                                JSONObject obj = null;
                                try {
                                    // An element that fails to read is logged and skipped; it is
                                    // neither shown nor added to mComments.
                                    obj = (JSONObject) list.get(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (obj != null) {
                                    SayComment tmp_comment = new SayComment(obj);
                                    tmp_list.add(tmp_comment);
                                    prependComment(tmp_comment);
                                }
                            }
                            if (tmp_list.size() > 0) {
                                mComments.addAll(tmp_list);
                            }

                            // The button stays while fewer comments are held than the say's
                            // comment count: with a count of 25, holding 20 keeps it visible and
                            // 25 hides it. An empty page skips this check, so the button hidden by
                            // showCommentLoading(true) stays hidden.
                            if (mComments.size() == mSay.getCntComment()) {
                                mCommentLoadBtn.setVisibility(View.GONE);
                            } else {
                                mCommentLoadBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Cleared in all three callbacks so a later tap can load again.
                    mIsUpdatingComment = false;
                    showCommentLoading(false);
                }

                @Override
                public void onFail(String message, int code) {
                    // Fail code.
                    mIsUpdatingComment = false;
                    showCommentLoading(false);
                }

                @Override
                public void onError(VolleyError error) {
                    // Fail code.
                    mIsUpdatingComment = false;
                    showCommentLoading(false);
                }
            });
        }
    }

    /**
     * Adds a row at the top of the list, as paging does for each loaded comment. Nothing is added
     * when makeCommentView returns null because the fragment has no activity.
     */
    protected void prependComment(SayComment tmp_comment) {

        mCommentList.setVisibility(View.VISIBLE);
        final LinearLayout ll = ((LinearLayout) mView.findViewById(R.id.say_detail_comments));

        View v = makeCommentView(tmp_comment);
        if (v != null && ll != null) {
            ll.addView(v, 0);
        }
    }

    /**
     * Adds a row at the bottom, used for a comment just posted, then scrolls to it. The scroll is
     * posted so it runs after the new row has been laid out; scrolling at once could stop short of
     * it.
     */
    protected void appendComment(SayComment tmp_comment) {

        mCommentList.setVisibility(View.VISIBLE);
        final LinearLayout ll = ((LinearLayout) mView.findViewById(R.id.say_detail_comments));

        View v = makeCommentView(tmp_comment);
        if (v != null && ll != null) {
            ll.addView(v);
        }

        final ScrollView scrollview = ((ScrollView) mView.findViewById(R.id.say_detail_scroll));
        scrollview.post(new Runnable() {
            public void run() {
                scrollview.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Inflates one comment row and wires its profile and overflow actions. The row is tagged
     * "comment_" plus the comment id so the delete callback can find it again with
     * findViewWithTag, which returns the first match in the tree. Returns null when the fragment
     * has no activity.
     */
    private View makeCommentView(SayComment tmp_comment) {

        final LinearLayout ll = ((LinearLayout) mView.findViewById(R.id.say_detail_comments));

        final int cmt_id = tmp_comment.getId();
        final int user_id = tmp_comment.getUserId();
        String body = tmp_comment.getBody();
        String user_icon = tmp_comment.getUserIcon();
        String user_nickname = tmp_comment.getUserName();
        String timestamp = DateConverter.timestampToRelativeString(getActivity(), tmp_comment.getCreatedAt());

        View row = null;
        Activity activity = getActivity();
        if (activity != null) {
            // Inflated with ll as parent only for layout parameters and not attached;
            // prependComment or appendComment chooses the position.
            row = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.say_detail_comment_list_item, ll, false);

            final String tag = "comment_" + cmt_id;
            row.setTag(tag);
            row.getTag();

            SquareImageView userIcon = (SquareImageView) row.findViewById(R.id.say_detail_comment_list_usericon);
            userIcon.setCorner(true);
            TextView commentBody = (TextView) row.findViewById(R.id.say_detail_comment_list_body);
            TextView userNick = (TextView) row.findViewById(R.id.say_detail_comment_list_username);
            TextView commentTime = (TextView) row.findViewById(R.id.say_detail_comment_list_timestamp);

            int margin = (int) DisplayUtil
                    .DpToPixel(5);
            RoundCornersTransformation rct = new RoundCornersTransformation(margin);

            // The commenter's icon uses the same 100 by 100 rounded thumbnail and placeholder as
            // the liker grid.
            String img_thumb = ImageUtils.getProfileThumbnail(user_icon);
            Picasso.with(getActivity()).load(img_thumb)
                    .resize(100, 100)
                    .centerCrop()
                    .transform(rct)
                    .placeholder(R.drawable.user_placeholder)
                    .into(userIcon);
            userNick.setText(user_nickname);
            commentTime.setText(timestamp);
            commentBody.setText(body);

            // Comment authors' profiles open without a login check, unlike the say author's; the
            // null check covers a tap after the fragment is detached.
            OnClickListener onclick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.openProfileFragment(user_id);
                    }
                }
            };
            userIcon.setOnClickListener(onclick);
            userNick.setOnClickListener(onclick);

            row.findViewById(R.id.say_detail_comment_btn_report)
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Comment owners get delete and cancel, others report and cancel;
                            // guests are asked to log in.
                            if (Auth.isLogin()) {
                                final User user = Auth.getUser();

                                String[] items;
                                if (user_id == user.getId()) {
                                    items = new String[]{
                                            getString(R.string.action_delete),
                                            getString(R.string.action_cancel)
                                    };
                                } else {
                                    items = new String[]{
                                            getString(R.string.action_report),
                                            getString(R.string.action_cancel)
                                    };
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0 && user_id == user.getId()) {

                                            SayController.deleteComment(getActivity(), cmt_id, new ResponseCallback() {
                                                @Override
                                                public void onSuccess(Object data) {
                                                    // On success the row slides out; when the animation
                                                    // ends the displayed count drops by one, e.g. "4" to
                                                    // "3", and the row is removed. Removal is posted so
                                                    // it happens after the animation callback has
                                                    // returned rather than while the view is still
                                                    // finishing its animation.
                                                    Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
                                                    slideOut.setAnimationListener(new Animation.AnimationListener() {
                                                        @Override
                                                        public void onAnimationStart(Animation animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                            // Looked up again from mView when the animation
                                                            // ends, so it reads whatever count is displayed at
                                                            // that moment.
                                                            final TextView cmtCount = ((TextView) mView.findViewById(R.id.say_detail_item_comment_cnt));
                                                            int cnt_comment = Integer.parseInt(cmtCount.getText().toString()) - 1;
                                                            cmtCount.setText("" + cnt_comment);
                                                            ll.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ll.removeView(mView.findViewWithTag(tag));
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation) {
                                                        }
                                                    });

                                                    mView.findViewWithTag(tag).startAnimation(slideOut);
                                                }

                                                @Override
                                                public void onFail(String msg, int code) {
                                                    String error = getString(R.string.error_cannot_delete);
                                                    MDialog.alert(getActivity(),
                                                            error + " : " + msg
                                                    );
                                                }

                                                @Override
                                                public void onError(VolleyError error) {
                                                    String msg = getString(R.string.error_occured);
                                                    MDialog.alert(getActivity(),
                                                            msg + " : " + error.toString()
                                                    );
                                                }
                                            });


                                        } else if (which == 0) {

                                            // Same shape as the say report, with the comment id as
                                            // target and its own fixed reason text.
                                            Report report = new Report();
                                            report.setTarget("COMMENT");
                                            report.setTargetId(cmt_id);
                                            report.setUserId(user.getId());
                                            report.setReason("댓글 신고");

                                            ReportController.report(getActivity(), report);
                                        }

                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            } else {
                                MDialog.login(getActivity());
                            }
                        }
                    });
        }

        return row;
    }

    /**
     * Loads the transition animation the fragment manager asks for; when FragmentUtils reports
     * animations as disabled its duration is set to 0 so it ends at once. When the enter animation
     * ends, loadData runs; this listener is the only caller of loadData, so the network fetch
     * starts after the screen has finished sliding in. If loading the animation throws, the
     * superclass default is returned and no listener is attached.
     */
    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation animation;
        try {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (!FragmentUtils.animationEnabled()) {
                animation.setDuration(0);
            }
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (enter) {
                        loadData();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } catch (Exception e) {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }
}

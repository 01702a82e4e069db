/*
 * Shows one user's profile. An instance is built from a user id and a flag for whether it runs
 * inside MainActivity. After the enter animation, a background task fetches the profile, the
 * latest post and the follow and block state, and updateUI then fills every view. mUser,
 * mIsFollowing and mIsBlocked are written by that task, read by the follow, block and message
 * buttons, and changed by their server tasks, which call updateUI again on success. The inner grid
 * adapter shows the user's photo URLs as square thumbnails that open a full image viewer at the
 * tapped position.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldenor.android.ui.FixedGridView;
import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.ImageViewActivity;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Say;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.DateConverter;
import com.peldenor.util.FragmentUtils;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.StringUtil;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.geo.LocationFinder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Reads its id and main flag in onCreate, builds views and listeners in onCreateView, and leaves
 * the content behind the loading view until loadContent finishes.
 */
public class ProfileFragment extends BaseFragment {

    private static final String TAG = "ProfileFragment";
    /**
     * Bundle keys under which newInstance stores the user id and the main flag; onCreate reads
     * them back under the same names.
     */
    private static final String ARG_ID = "id";
    private static final String ARG_IS_MAIN = "is_main";

    /**
     * Id of the profile shown; it stays 0 when no arguments were given, and onCreateView treats
     * any value of 0 or below as a failed load.
     */
    private int mId = 0;
    /**
     * Gates the message button and the tap on the latest-post group; when false, the message
     * button closes the screen instead of opening a chat.
     */
    private boolean mIsMain;
    /**
     * Follow and block state of the signed-in user toward this profile; set by loadContent and
     * flipped after a successful server call, they pick both the next call and the button labels.
     */
    private boolean mIsFollowing;
    private boolean mIsBlocked;

    /**
     * Replaced on every loadContent run; the follow task changes its follower count in place, so
     * the counts shown stay in step without a reload.
     */
    private User mUser;
    /**
     * Signed-in user from Auth; the message button reads it again on each tap, while follow and
     * block use the copy taken when the view was created.
     */
    private User mMe;
    private View mView;
    private GridAdapter mGridAdapter;
    private FixedGridView mGridView;

    /**
     * Same as the two-argument form with isMain set to true.
     */
    public static ProfileFragment newInstance(int id) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putBoolean(ARG_IS_MAIN, true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores id and isMain in the arguments bundle, so they are still there when the fragment is
     * re-created and onCreate reads them again.
     */
    public static ProfileFragment newInstance(int id, boolean isMain) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putBoolean(ARG_IS_MAIN, isMain);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mId stays 0, and onCreateView then shows the failure dialog.
        if (getArguments() != null) {
            mId = getArguments().getInt(ARG_ID);
            mIsMain = getArguments().getBoolean(ARG_IS_MAIN);
        }
    }

    /**
     * Shows the loading error with the id appended and closes the screen when the dialog button is
     * tapped; for example, id 42 gives the message followed by " (id:42)".
     */
    public void failed()
    {
        String msg = getString(R.string.error_loading_content);
        MDialog.alert(getActivity(), msg + " (id:" + mId + ")", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                finish();
            }
        });
    }

    /**
     * Switches between the content and the loading view, so that after any call exactly one of the
     * two is visible.
     */
    public void showLoading(boolean show) {
        if(show) {
            mView.findViewById(R.id.profile_content).setVisibility(View.GONE);
            mView.findViewById(R.id.profile_loading).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.profile_content).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.profile_loading).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_profile, container, false);
        // Read here, before any listener is attached, because the follow and block handlers use
        // this value directly.
        mMe = Auth.getUser();

        mGridView = (FixedGridView) mView.findViewById(R.id.profile_grid_photos);
        // The adapter starts empty; updateUI fills it once the profile has loaded.
        mGridAdapter = new GridAdapter(mView.getContext());
        mGridView.setAdapter(mGridAdapter);

        // The content stays hidden until the post-execute step of loadContent calls
        // showLoading(false).
        showLoading(true);

        // A missing or non-positive id shows the error dialog at once; the listeners below are
        // attached either way.
        if(mId <= 0){
            failed();
        }

        mView.findViewById(R.id.btn_profile_ab_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Checks run in this order: a blocked user gets an alert, then the heart check for one
        // heart, then, inside MainActivity, a profile photo is required before the chat opens.
        mView.findViewById(R.id.btn_profile_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read again so the heart balance and photo reflect any changes made since the
                // view was created.
                mMe = Auth.getUser();

                if(mIsBlocked) {
                    String msg = getString(R.string.error_message_blocked_user);
                    MDialog.alert(getActivity(), msg);
                } else if(mMe.canUseHeart(1)) {
                    if(mIsMain) {
                        String img_src = mMe.getImgSrc();
                        // A null or empty photo URL counts as no photo; confirming the dialog
                        // opens the own-profile editor, and cancelling does nothing.
                        if(img_src == null || TextUtils.isEmpty(img_src)) {
                            String msg = getString(R.string.msg_confirm_profile_portrait);
                            MDialog.confirm(getActivity(), msg, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            ((MainActivity)getActivity()).openMyProfileEditFragment();
                                        }
                                    }, null);
                        } else {
                            // -1: the chat is not opened from a row of the conversation list.
                            ((MainActivity) getActivity()).openMessageActivity(mId, -1);
                        }
                    } else {
                        finish();
                    }
                } else {
                    String msg = getString(R.string.error_require_more_heart);
                    MDialog.alert(getActivity(), msg);
                }
            }
        });
        // Toggles following: a blocked user is refused and a user with no photo is asked to add
        // one. Otherwise a background task calls follow or unfollow.
        mView.findViewById(R.id.btn_profile_follow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsBlocked) {
                    String msg = getString(R.string.error_follow_blocked_user);
                    MDialog.alert(getActivity(), msg);
                } else {
                    String img_src = mMe.getImgSrc();
                    if(img_src == null || TextUtils.isEmpty(img_src)) {
                        String msg = getString(R.string.msg_confirm_profile_portrait);
                        MDialog.confirm(getActivity(), msg, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ((MainActivity) getActivity()).openMyProfileEditFragment();
                                    }
                                }, null);
                    } else {
                        new AsyncTask<String, Integer, Boolean>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected Boolean doInBackground(String... params) {
                                // The current flag picks the call: when not following it follows,
                                // and when following it unfollows.
                                if (!mIsFollowing) {
                                    return UserController.follow(mMe.getId(), mUser.getId());
                                } else {
                                    return UserController.unfollow(mMe.getId(), mUser.getId());
                                }
                            }

                            @Override
                            protected void onProgressUpdate(Integer... progress) {

                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // Nothing changes if the fragment is gone or the server returns
                                // false. On success the flag flips and the follower count moves by
                                // one, for example 10 becomes 11 on follow, and updateUI redraws
                                // the labels.
                                if (isAdded() && result) {
                                    if (!mIsFollowing) {
                                        String msg = getString(R.string.msg_user_followed);
                                        // The localized template takes the nickname as its single
                                        // format argument.
                                        msg = String.format(msg, mUser.getNickname());
                                        MDialog.alert(getActivity(), msg);

                                        mIsFollowing = true;
                                        mUser.setCntFollower(mUser.getCntFollower() + 1);
                                    } else {
                                        String msg = getString(R.string.msg_user_unfollowed);
                                        msg = String.format(msg, mUser.getNickname());
                                        MDialog.alert(getActivity(), msg);

                                        mIsFollowing = false;
                                        mUser.setCntFollower(mUser.getCntFollower() - 1);
                                    }
                                    updateUI();
                                }
                            }

                            @Override
                            protected void onCancelled() {
                                super.onCancelled();
                            }
                        }.execute();
                    }
                }
            }
        });
        // Unlike follow, there is no blocked check here, because this one button both blocks and
        // unblocks; only a profile photo is required.
        mView.findViewById(R.id.btn_profile_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String img_src = mMe.getImgSrc();
                if(img_src == null || TextUtils.isEmpty(img_src)) {
                    String msg = getString(R.string.msg_confirm_profile_portrait);
                    MDialog.confirm(getActivity(), msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ((MainActivity) getActivity()).openMyProfileEditFragment();
                        }
                    }, null);
                } else {
                    new AsyncTask<String, Integer, Boolean>() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected Boolean doInBackground(String... params) {
                            // The current block flag picks block or unblock, the same way the
                            // follow task chooses.
                            if (!mIsBlocked) {
                                return UserController.block(mMe.getId(), mUser.getId());
                            } else {
                                return UserController.unblock(mMe.getId(), mUser.getId());
                            }
                        }

                        @Override
                        protected void onProgressUpdate(Integer... progress) {

                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            // On success only mIsBlocked flips, and follower counts stay as they
                            // were. updateUI then swaps the block button's label and icon, and the
                            // message and follow buttons see the new state on their next tap.
                            if (isAdded() && result) {
                                if (!mIsBlocked) {
                                    String msg = getString(R.string.msg_user_blocked);
                                    msg = String.format(msg, mUser.getNickname());
                                    MDialog.alert(getActivity(), msg);
                                    mIsBlocked = true;
                                } else {
                                    String msg = getString(R.string.msg_user_unblocked);
                                    msg = String.format(msg, mUser.getNickname());
                                    MDialog.alert(getActivity(), msg);
                                    mIsBlocked = false;
                                }
                                updateUI();
                            }
                        }

                        @Override
                        protected void onCancelled() {
                            super.onCancelled();
                        }
                    }.execute();
                }
            }
        });
        // Tapping the latest-post area opens that user's post list, but only with a valid id
        // inside MainActivity.
        mView.findViewById(R.id.profile_say_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mId > 0 && mIsMain) {
                    ((MainActivity)getActivity()).openSayListFragment(mId);
                }
            }
        });

        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Empty override of the BaseFragment hook; this screen refreshes through loadContent and the
     * button tasks.
     */
    @Override
    public void update() {

    }

    /**
     * Rebuilds every profile view from mUser and the two flags. It uses mUser and getActivity, so
     * its callers are post-execute handlers that first check isAdded and a successful result.
     */
    private void updateUI() {
        // Eight photo slots are offered, and addItem skips null or blank URLs, so the grid holds
        // only the filled slots in order; for example, slots 1 and 3 filled give two cells.
        mGridAdapter.clear();
        mGridAdapter.addItem(mUser.getImg1());
        mGridAdapter.addItem(mUser.getImg2());
        mGridAdapter.addItem(mUser.getImg3());
        mGridAdapter.addItem(mUser.getImg4());
        mGridAdapter.addItem(mUser.getImg5());
        mGridAdapter.addItem(mUser.getImg6());
        mGridAdapter.addItem(mUser.getImg7());
        mGridAdapter.addItem(mUser.getImg8());
        mGridAdapter.notifyDataSetChanged();
        // An empty grid is hidden rather than left as blank space.
        if(mGridAdapter.getCount() > 0) {
            mGridView.setVisibility(View.VISIBLE);
        } else {
            mGridView.setVisibility(View.GONE);
        }

        ((TextView)mView.findViewById(R.id.txt_profile_title)).setText(mUser.getNickname());
        ((TextView)mView.findViewById(R.id.profile_user_nickname)).setText(mUser.getNickname());

        String sex;
        // Only the exact string "male" picks the male label; every other value gets the female
        // label.
        if(mUser.getSex().equals("male")) {
            sex = getString(R.string.txt_sex_male);
        } else {
            sex = getString(R.string.txt_sex_female);
        }
        // Age is counted by calendar year with the birth year as 1, ignoring the birthday. For
        // example, birth year Y with current year Y+30 gives 31. Unless the date of birth starts
        // with a four-digit year, the age is left blank.
        int year_birth = mUser.getDob().matches("\\d{4}.*") ? Integer.parseInt(mUser.getDob().substring(0,4)) : 0;
        // The current year comes from the device clock in the default time zone.
        GregorianCalendar gc = new GregorianCalendar();
        int year = gc.get ( Calendar.YEAR );
        // With year_birth at 0 this gives a large number, but the branch below shows an empty age
        // in that case.
        int age = year - year_birth + 1;

        ((TextView)mView.findViewById(R.id.profile_user_sex)).setText(sex);
        // A Korean locale, with or without a country, gets the Korean age suffix and intro text;
        // any other locale gets English.
        Locale current = StringUtil.getLocale(getActivity());
        if (year_birth == 0) {
            ((TextView) mView.findViewById(R.id.profile_user_age)).setText("");
        } else if (current.equals(Locale.KOREA) || current.equals(Locale.KOREAN)) {
            ((TextView) mView.findViewById(R.id.profile_user_age)).setText(age + "세");
        }else{
            ((TextView) mView.findViewById(R.id.profile_user_age)).setText(age + " years old");
        }
        ((TextView)mView.findViewById(R.id.profile_user_job)).setText(mUser.getJob());

        // A null or empty self-introduction is replaced with a fixed placeholder sentence in the
        // chosen language.
        String user_text = mUser.getText();
        if(user_text == null || TextUtils.isEmpty(user_text)) {
            if (current.equals(Locale.KOREA) || current.equals(Locale.KOREAN)) {
                user_text = "아직 자기소개를 입력하지 않으셨습니다.";
            }else{
                user_text = "You did not enter self introduction yet.";
            }
        }
        ((TextView)mView.findViewById(R.id.profile_user_text)).setText(user_text);
        ((TextView)mView.findViewById(R.id.profile_user_town)).setText(mUser.getTown1() + " " + mUser.getTown2() + " " + mUser.getTown3());

        // The distance view is optional in the layout; if it is absent, the whole distance
        // calculation is skipped.
        TextView userDistance = ((TextView)mView.findViewById(R.id.profile_user_distance));
        if(userDistance != null) {
            // Coordinates of zero or below count as unset. The source is taken from the signed-in
            // user's town, then from the last known device location, then from a fixed pair.
            double sourceLatitude = 0, sourceLongitude = 0;

            if (Auth.isLogin()) {
                User user = Auth.getUser();
                if (user != null) {
                    sourceLatitude = user.getTownLatitude();
                    sourceLongitude = user.getTownLongitude();
                }
            }

            if (sourceLatitude <= 0 || sourceLatitude <= 0) {
                // Falls back to the last location that LocationFinder holds.
                Location location = LocationFinder.getLastLocation();
                sourceLatitude = location.getLatitude();
                sourceLongitude = location.getLongitude();
            }

            // Fall back to fixed default coordinates
            if (sourceLatitude <= 0 || sourceLatitude <= 0) {
                sourceLatitude = 37.566534;
                sourceLongitude = 126.977971;
            }

            // The target is the shown user's town coordinates.
            double targetLatitude = mUser.getTownLatitude();
            double targetLongitude = mUser.getTownLongitude();
            if (targetLatitude <= 0 || targetLongitude <= 0) {
                targetLatitude = mUser.getTownLatitude();
                targetLongitude = mUser.getTownLongitude();
            }

            // getRelativeDistance turns the raw distance from getDistance into the display text.
            double distance = LocationFinder.getDistance(sourceLatitude, sourceLongitude, targetLatitude, targetLongitude);
            String distanceStr = LocationFinder.getRelativeDistance(distance);
            userDistance.setText(distanceStr);
        }

        ((TextView)mView.findViewById(R.id.profile_txt_following)).setText(""+mUser.getCntFollowing());
        ((TextView)mView.findViewById(R.id.profile_txt_follower)).setText(""+mUser.getCntFollower());
        ((TextView)mView.findViewById(R.id.profile_cnt_today)).setText(""+mUser.getCntToday());
        ((TextView)mView.findViewById(R.id.profile_cnt_total)).setText(""+mUser.getCntTotal());

        // The post group is hidden here and shown again below only when a latest post exists. The
        // badge grid is hidden and the no-badge text shown on every pass.
        mView.findViewById(R.id.profile_say_group).setVisibility(View.GONE);
        mView.findViewById(R.id.profile_txt_nobadge).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.profile_grid_badge).setVisibility(View.GONE);

        ((TextView)mView.findViewById(R.id.profile_txt_following)).setText(""+mUser.getCntFollowing());
        ((TextView)mView.findViewById(R.id.profile_txt_follower)).setText(""+mUser.getCntFollower());
        ((TextView)mView.findViewById(R.id.profile_cnt_today)).setText(""+mUser.getCntToday());
        ((TextView)mView.findViewById(R.id.profile_cnt_total)).setText(""+mUser.getCntTotal());

        // The follow button's label and top icon follow mIsFollowing: when following, it offers
        // unfollow, and the reverse. setBounds is needed because setCompoundDrawables, unlike its
        // WithIntrinsicBounds form, draws nothing without bounds.
        if(mIsFollowing) {
            Drawable action_follow = getActivity().getResources().getDrawable(R.drawable.ic_unfollow);
            action_follow.setBounds(0,0,action_follow.getIntrinsicWidth(),action_follow.getIntrinsicHeight());

            String action_str = getString(R.string.action_unfollow);
            ((Button) mView.findViewById(R.id.btn_profile_follow)).setText(action_str);
            ((Button)mView.findViewById(R.id.btn_profile_follow)).setCompoundDrawables(null, action_follow, null, null );
        } else {
            Drawable action_follow = getActivity().getResources().getDrawable(R.drawable.ic_follow);
            action_follow.setBounds(0,0,action_follow.getIntrinsicWidth(),action_follow.getIntrinsicHeight());

            String action_str = getString(R.string.action_follow);
            ((Button) mView.findViewById(R.id.btn_profile_follow)).setText(action_str);
            ((Button)mView.findViewById(R.id.btn_profile_follow)).setCompoundDrawables(null, action_follow, null, null );
        }

        // The same label and icon switch as the follow button, driven by mIsBlocked: a blocked
        // user sees the unblock action.
        if(mIsBlocked) {
            Drawable action_block = getActivity().getResources().getDrawable(R.drawable.ic_unblock);
            action_block.setBounds(0,0,action_block.getIntrinsicWidth(),action_block.getIntrinsicHeight());

            String action_str = getString(R.string.action_unblock);
            ((Button) mView.findViewById(R.id.btn_profile_block)).setText(action_str);
            ((Button)mView.findViewById(R.id.btn_profile_block)).setCompoundDrawables(null, action_block, null, null );
        } else {
            Drawable action_block = getActivity().getResources().getDrawable(R.drawable.ic_block);
            action_block.setBounds(0,0,action_block.getIntrinsicWidth(),action_block.getIntrinsicHeight());

            String action_str = getString(R.string.action_block);
            ((Button) mView.findViewById(R.id.btn_profile_block)).setText(action_str);
            ((Button)mView.findViewById(R.id.btn_profile_block)).setCompoundDrawables(null, action_block, null, null );
        }

        // When checkSay reports a post, the latest post's text, relative time, comment and like
        // counts and optional image fill the group.
        if(mUser.checkSay()) {
            Say say = mUser.getLatestSay();

            ((TextView)mView.findViewById(R.id.profile_say_body)).setText(say.getBody());
            ((TextView)mView.findViewById(R.id.profile_say_timestamp)).setText(DateConverter.timestampToRelativeString(getActivity(), say.getCreatedAt()));

            ((TextView)mView.findViewById(R.id.profile_say_item_comment_cnt)).setText("" + say.getCntComment());
            ((TextView)mView.findViewById(R.id.profile_say_item_like_cnt)).setText("" + say.getCntLike());

            ImageView sayImage = ((ImageView)mView.findViewById(R.id.profile_say_image));
            // An empty image URL hides the image. Otherwise a size suffix is appended and fitted
            // to the view; for example, "x" loads "x.100x100xCROP.jpg".
            if( !say.getImgSrc().isEmpty() )
            {
                sayImage.setVisibility(View.VISIBLE);
                Picasso
                        .with(getActivity())
                        .load(say.getImgSrc()+".100x100xCROP.jpg")
                        .fit()
                        .into(sayImage);
            }
            else
            {
                sayImage.setVisibility(View.GONE);
            }
            mView.findViewById(R.id.profile_say_group).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.profile_say_group).setVisibility(View.GONE);
        }
    }

    /**
     * Loads the transition animation so the fetch can wait for it. If loading throws, for example
     * when nextAnim is 0 and no such resource exists, the default animation is returned instead.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim;
        try {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            // With animations turned off the animation still runs at zero length, so
            // onAnimationEnd still fires and starts the fetch.
            if (!FragmentUtils.animationEnabled()) {
                anim.setDuration(0);
            }
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (enter) {
                        // Content is fetched from here once an enter animation ends, so the
                        // profile stays on the loading view until the transition finishes. When
                        // no animation loads, the catch branch below fetches it at once.
                        ProfileFragment.this.loadContent();
                    }
                }
            });
        } catch (Exception e) {
            // The framework default may be null, so with no animation to end, an enter transition
            // starts loadContent directly.
            anim = super.onCreateAnimation(transit, enter, nextAnim);
            if (enter) {
                loadContent();
            }
        }
        return anim;
    }

    /**
     * Fetches the profile, latest post, follow state and block state off the main thread and hands
     * them to updateUI; a null profile or a cancelled task ends in failed().
     */
    private void loadContent() {
        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected void onPreExecute() {
                showLoading(true);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... params) {
                // Fetched with the viewer's id as well as the target id; hasFollower and isBlocked
                // are then checked against the viewer's id, so both flags describe the viewer's
                // relation to this user.
                mUser = UserController.getProfile(mMe.getId(), mId);
                if(mUser != null) {
                    // A null latest post leaves whatever getProfile set on the user.
                    Say latest_say = UserController.getLatestSay(mUser.getId());
                    if(latest_say != null) {
                        mUser.setLatestSay(latest_say);
                    }
                    mIsFollowing = mUser.hasFollower(mMe.getId());
                    mIsBlocked = mUser.isBlocked(mMe.getId());
                    return true;
                }
                return false;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {

            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Results that arrive after the fragment is detached are dropped without touching
                // any view.
                if (isAdded()) {
                    if(result) {

                        // The finally step shows the content even if updateUI throws partway,
                        // leaving whichever views it had already filled.
                        try {
                            updateUI();
                            showLoading(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            showLoading(false);
                        }
                    } else {
                        failed();
                    }
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // A cancelled fetch shows the same error dialog as a failed one, which then closes
                // the screen.
                failed();
            }
        }.execute();
    }

    /**
     * Holds the photo URLs in slot order; each cell is a square image showing a 200 by 200
     * centered crop of the thumbnail and opens the viewer at its position.
     */
    private class GridAdapter extends BaseAdapter {
        private static final String TAG = "MainGridAdapter";
        private Context mContext;
        /**
         * getAll returns this same list, and the click handler passes it to the viewer; the cast
         * there works because the list is an ArrayList.
         */
        private List<String> items = new ArrayList<String>();

        public void clear() {
            items.clear();
        }

        public GridAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        public List<String> getAll() {
            return items;
        }

        @Override
        public Object getItem(int position) {
            // A position past the end returns null instead of throwing.
            return items != null && position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        /**
         * Trims before adding, so null, empty and whitespace-only URLs are dropped; for example, "
         * a.jpg " is stored as "a.jpg" and "   " is skipped.
         */
        public void addItem(String url) {
            if(url != null && url.length() > 0) {
                url = url.trim();
                if (url.length() > 0) items.add(url);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, and both listeners are set again on each call so the
            // position they capture matches the current item.
            SquareImageView imageView = (SquareImageView) convertView;
            if (imageView == null) {
                imageView = new SquareImageView(mContext);
            }

            String url = items.get(position);
            // ImageUtils.getProfileThumbnail maps the stored URL to the address loaded here; the
            // placeholder shows until Picasso finishes.
            String img_thumb = ImageUtils.getProfileThumbnail(url);

            Picasso
                    .with(getActivity())
                    .load(img_thumb)
                    .resize(200, 200)
                    .centerCrop()
                    .placeholder(R.drawable.user_placeholder)
                    .into(imageView);

            // Applies a fixed color filter to the drawable on press and clears it on release or
            // cancel. Returning false lets the click listener still receive the tap.
            imageView.setOnTouchListener(new ImageView.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            SquareImageView view = (SquareImageView)v;
                            if(view != null) {
                                view.getDrawable().setColorFilter(0x33000000, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            SquareImageView view = (SquareImageView)v;
                            if(view != null) {
                                view.getDrawable().clearColorFilter();
                                view.invalidate();
                            }
                            break;
                        }
                    }
                    return false;
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // The full list goes to the viewer under "images" with the tapped index under
                // "current_item", so it can page through all photos starting from this one.
                Intent intent = new Intent(mContext, ImageViewActivity.class);
                intent.putStringArrayListExtra("images", (ArrayList<String>)getAll());
                intent.putExtra("current_item", position);
                mContext.startActivity(intent);
                }
            });
            return imageView;
        }
    }
}

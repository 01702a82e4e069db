/*
 * Shows one moim in full and lets the user attend or leave, post, page, delete and report
 * comments, and open the moim's map or store. The end of the enter animation, or the lack of one,
 * triggers loadData. loadData fetches the moim, draws it with updateUI, then starts the attendee
 * and comment loads, all through MoimController callbacks that share fields such as mMoim,
 * mComments and mMe. Comment rows are built by makeCommentView and tagged with their id so that
 * delete can find them again. Attend and leave send requests with no callback, so the screen
 * catches up through the bus event handlers at the end.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.peldenor.android.ui.MRatioViewPager;
import com.peldenor.android.ui.MScrollView;
import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.controller.MoimController;
import com.peldenor.dongnaemon.android.controller.ReportController;
import com.peldenor.dongnaemon.android.event.MoimAttendedEvent;
import com.peldenor.dongnaemon.android.event.MoimDetailCloseEvent;
import com.peldenor.dongnaemon.android.event.MoimLeavedEvent;
import com.peldenor.dongnaemon.android.event.MoimUpdatedEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Moim;
import com.peldenor.dongnaemon.android.model.MoimComment;
import com.peldenor.dongnaemon.android.model.Report;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.DateConverter;
import com.peldenor.util.DisplayUtil;
import com.peldenor.util.FragmentUtils;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.NumberUtil;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.picasso.transformations.RoundCornersTransformation;
import com.peldenor.util.volley.ResponseCallback;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for one moim: photos, map, attendees and comments. Data is fetched after the enter
 * animation ends, or at once when there is none. The fragment listens on MyBus from onCreateView
 * until onDestroyView, so attend, leave, update and close events reach it only while its view
 * exists.
 */
public class MoimDetailFragment extends BaseFragment {
    static String TAG = "MoimDetailFragment";
    /**
     * Argument key under which newInstance stores the moim id and onCreate reads it back.
     */
    private static final String ARG_ID = "id";

    /**
     * Zero means no id was passed. loadData treats any id of 0 or less as a load failure.
     */
    private int mId = 0;
    private ImageView mImgMap;
    private EditText mMoimComment;
    private Button mBtnComment;
    private Button mBtnCommentLoad;

    private View mView;
    private Moim mMoim;
    /**
     * Holds the comments loaded by updateComment in arrival order, plus each posted comment
     * inserted at the front. Its last element's id is the paging cursor for the next load.
     */
    private List<MoimComment> mComments = new ArrayList<>();
    private GridView mGridLikeList;
    private GridAdapter mGridAdapter;
    private ImageButton mBtnEdit;
	private ImageButton mBtnBack;
    private ProgressDialog mProgressDialog;
    /**
     * Guards updateComment so a second tap cannot start an overlapping page request. It is cleared
     * in every callback of that request.
     */
    private boolean mIsUpdatingComment;
    /**
     * Refreshed from Auth in loadData, attemptPostComment and update. Until then it may be null,
     * and makeCommentView then uses id 0.
     */
    private User mMe;
    private LinearLayout mMoimDetailBottomBtns;
    private LinearLayout mCommentList;
    private MScrollView mScrollView;
    /**
     * Stays 0 when the display metrics cannot be read. The scroll listener then always shows the
     * bottom buttons.
     */
    private int mScreenHeight;
    private MRatioViewPager mViewPager;
    private MoimDetailPhotoAdapter mViewPagerAdapter;
    private CirclePageIndicator mViewPagerIndicator;
    private Button mBtnJoin;
    private Button mBtnOpenStore;

    /**
     * Keeps the id in the arguments Bundle rather than a field, so onCreate can read it back when
     * the system recreates the fragment.
     */
    public static MoimDetailFragment newInstance(int moimId) {
        MoimDetailFragment fragment = new MoimDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, moimId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments mId keeps 0, and loadData goes straight to failed().
        if (getArguments() != null) {
            mId = getArguments().getInt(ARG_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_moim_detail, container, false);

        mBtnEdit = (ImageButton) mView.findViewById(R.id.btn_moim_detail_ab_edit);
        // Hidden until updateUI finds that the logged-in user owns the moim.
        mBtnEdit.setVisibility(View.GONE);
        mBtnEdit.setOnClickListener(onClickListener);
		mBtnBack = (ImageButton) mView.findViewById(R.id.btn_moim_detail_ab_back);
		mBtnBack.setOnClickListener(onClickListener);
        mImgMap = (ImageView) mView.findViewById(R.id.moim_detail_img_map);
        mImgMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMap();
            }
        });
        mBtnJoin = (Button) mView.findViewById(R.id.btn_moim_join);
        mBtnJoin.setOnClickListener(onClickListener);
        // No listener is set here. updateUI attaches one only when the moim has a store.
        mBtnOpenStore = (Button) mView.findViewById(R.id.moim_detail_btn_store);

        mViewPager = (MRatioViewPager) mView.findViewById(R.id.moim_detail_photo_pager);
        mViewPagerAdapter = new MoimDetailPhotoAdapter();
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPagerIndicator = (CirclePageIndicator) mView.findViewById(R.id.moim_detail_photo_pager_indicator);
        mViewPagerIndicator.setViewPager(mViewPager);

        mCommentList = (LinearLayout) mView.findViewById(R.id.moim_detail_comments);
        mMoimDetailBottomBtns = (LinearLayout) mView.findViewById(R.id.moim_detail_bottom_btns);

        mScrollView = (MScrollView) mView.findViewById(R.id.moim_detail_content);
        // Reset before measuring so that a failure in the try leaves 0, which the scroll listener
        // reads as "height unknown".
        mScreenHeight = 0;
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mScreenHeight = metrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        mScrollView.setOnScrollListener(new MScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(MScrollView scrollView, int x, int y, int oldx, int oldy) {
                // getLocationOnScreen fills [x, y]. Only y is used: the top edge of the comment
                // list in screen pixels.
                int[] commentLocation = new int[2];
                try {
                    mCommentList.getLocationOnScreen(commentLocation);
                } catch (Exception e) {
                    commentLocation[0] = 0;
                    commentLocation[1] = 0;
                }
                // The buttons show while the comment list's top lies on screen. With a 1920 px
                // screen, y = 1500 shows them and y = 2500 hides them.
                if (commentLocation[1] > 0 && mScreenHeight > 0) {
                    if (commentLocation[1] < mScreenHeight) {
                        mMoimDetailBottomBtns.setVisibility(View.VISIBLE);
                    } else {
                        mMoimDetailBottomBtns.setVisibility(View.GONE);
                    }
                } else {
                    // Reached when y is 0 or less, or the height is unknown. A y of 0 or less
                    // means the list top has scrolled above the screen, or the lookup failed.
                    mMoimDetailBottomBtns.setVisibility(View.VISIBLE);
                }
            }
        });

        mGridLikeList = (GridView) mView.findViewById(R.id.moim_detail_attend_list);
        mGridAdapter = new GridAdapter(getActivity());
        mGridLikeList.setAdapter(mGridAdapter);

        mMoimComment = (EditText) mView.findViewById(R.id.moim_detail_txt_post_body);
        mBtnComment = (Button) mView.findViewById(R.id.moim_detail_btn_post_comment);
        // Stays disabled until the text watcher below sees non-blank text.
        mBtnComment.setEnabled(false);
        mBtnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptPostComment();
            }
        });
        mBtnCommentLoad = (Button) mView.findViewById(R.id.moim_detail_comment_btn_load);
        mBtnCommentLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateComment();
            }
        });
        // Stays hidden until updateComment finds that fewer comments are loaded than the moim's
        // count.
        mBtnCommentLoad.setVisibility(View.GONE);
        mMoimComment.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Spaces alone count as empty: "   " trims to "" and keeps the post button
                // disabled.
                String body = mMoimComment.getText().toString().trim();
                if (body.length() > 0) {
                    mBtnComment.setEnabled(true);
                } else {
                    mBtnComment.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Paired with MyBus.unregister in onDestroyView, so the event handlers below can rely on
        // mView and the buttons existing.
        MyBus.register(this);
        return mView;
    }

    /**
     * Shared by the back, edit and join buttons. For join it applies only until updateUI gives
     * mBtnJoin its own listener.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_moim_detail_ab_back:
                    finish();
                    break;
                case R.id.btn_moim_detail_ab_edit:
                    ((MainActivity) getActivity()).openMoimEditActivity(mMoim.getId());
                    break;
                case R.id.btn_moim_join:
                    Toast.makeText(getActivity(), "참석되었습니다!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Tries map handlers in a fixed order: daummaps, navermaps, a geo: URI, then the web map.
     * checkIntent starts the first one that resolves, so each later step runs only when every
     * earlier one found no handler. %f prints six decimals, so 37.5 becomes "37.500000". Until
     * the moim has come there is no place to show, and a tap does nothing.
     */
    private void openMap() {
        if (mMoim == null) {
            return;
        }
        // The daummaps attempt is started from inside checkIntent when a handler resolves. No
        // startActivity is needed here.
        String uri = String.format("daummaps://look?p=%f,%f", mMoim.getLatitude(), mMoim.getLongitude());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        boolean isIntentSafe = false;
        isIntentSafe = checkIntent(intent);

        if (!isIntentSafe) {
            uri = String.format("navermaps://look?p=%f,%f", mMoim.getLatitude(), mMoim.getLongitude());
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            isIntentSafe = checkIntent(intent);
        }

        if (!isIntentSafe) {
            // Unlike the app schemes, the geo URI also carries the moim title in parentheses after
            // the coordinates.
            uri = String.format("geo:0,0?q=%f,%f(%s)", mMoim.getLatitude(), mMoim.getLongitude(), mMoim.getTitle());
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            isIntentSafe = checkIntent(intent);
        }

        if (!isIntentSafe) {
            uri = String.format("https://maps.google.com/maps?q=%f,%f", mMoim.getLatitude(), mMoim.getLongitude());
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            isIntentSafe = true;
            startActivity(intent);
        }
    }

    /**
     * Starts the intent as a side effect when at least one activity resolves it. The return value
     * tells openMap whether to try the next scheme. Flags 0 query with no extra filter.
     */
    private boolean checkIntent(Intent intent) {
        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                0);
        boolean isIntentSafe = activities.size() > 0;
        if (isIntentSafe) {
            startActivity(intent);
        }
        return isIntentSafe;
    }

    /**
     * Appends mId to the load-error text, so a moim that fails to load can be identified from the
     * dialog.
     */
    public void failed() {

        String msg = getString(R.string.error_loading_moim);
        try {
            MDialog.alert(getActivity(), msg + " (error no: " + mId + ")", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        } catch (Exception e) {
            // If the alert cannot be shown, for example when no activity is attached, the screen
            // closes at once instead.
            finish();
        }
    }

    @Override
    public void finish() {
        // Closing is deferred until the fragment is both resumed and visible. Otherwise the check
        // is retried every 300 ms by posting this method again on a Handler.
        if (isResumed() && isVisible()) {
            super.finish();
        } else {
            Handler finishHandler = new Handler();
            Runnable finishRunnable = new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            };
            finishHandler.postDelayed(finishRunnable, 300);

        }
    }

    @Override
    public void update() {
        mMe = Auth.getUser();
        if (mMe != null && Auth.isLogin()) {
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = null;
        try {
            // A nextAnim of 0 makes loadAnimation throw, which sends control to the catch block
            // below.
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (!FragmentUtils.animationEnabled()) {
                // With animations turned off, the duration is set to 0 so the end callback, and
                // with it the data load, fires almost at once.
                animation.setDuration(0);
            }
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only the enter transition loads data. Exit and pop animations reach this
                    // listener too and must not fetch again.
                    if (enter) {
                        loadData();
                    }
                }
            });

        } catch (Exception e) {
            // When nextAnim can't be loaded, for instance 0 with no transition resource or after
            // the fragment is recreated, the superclass result is returned without the listener,
            // so the data load at once.
            animation = super.onCreateAnimation(transit, enter, nextAnim);
            if (enter) {
                loadData();
            }
        }

        return animation;
    }

    /**
     * On success the moim is stored and drawn first, because updateComment reads mMoim. Fail and
     * error hide the spinner and show the load error, which closes the screen.
     */
    private void loadData() {

        // Ids of 0 or less skip the network call and report failure.
        if (mId > 0) {
            showLoading(true);
            // Set before the request so updateUI and makeCommentView see the current user when the
            // response arrives.
            mMe = Auth.getUser();
            MoimController.loadItem(mId, new ResponseCallback() {
                @Override
                public void onSuccess(Object data) {
                    // Replaces any earlier moim. A MoimUpdatedEvent reruns this whole path and
                    // redraws with the new data.
                    mMoim = new Moim((JSONObject) data);
                    updateUI();
                    updateAttendee();
                    updateComment();
                    showLoading(false);
                }

                @Override
                public void onFail(String msg, int code) {
                    showLoading(false);
                    failed();
                }

                @Override
                public void onError(VolleyError error) {
                    showLoading(false);
                    failed();
                }
            });
        } else {
            failed();
        }
    }

    /**
     * Fills every view from mMoim. The whole body sits in one try, so an exception part way leaves
     * the rest of the screen as it was and only prints the stack trace.
     */
    private void updateUI() {

        int id = mMoim.getId();
        try {
            // Captured for the join listener below, which needs an effectively final copy of the
            // id.
            final int moim_id = id;
            boolean isPassed = false;
            String nowTimestamp = DateConverter.getTimestamp();
            // Compares the meet time and the current time as strings, character by character. An
            // earlier meet time sorts lower and marks the moim as passed.
            if (mMoim.getMeetAt().compareTo(nowTimestamp) < 0) {
                isPassed = true;
            }

            // Hidden first so that a reload after the user changed never leaves a stale edit
            // button.
            mBtnEdit.setVisibility(View.GONE);

            if (Auth.isLogin() && Auth.getUser() != null && Auth.getUser().getId() == mMoim.getUserId()) {
                mBtnEdit.setVisibility(View.VISIBLE);
            }

            String meetAt = DateConverter.timestampToFormat(mMoim.getMeetAt(), "MM/dd EEE HH:mm");

            TextView txtDiscount = ((TextView) mView.findViewById(R.id.moim_detail_txt_rate));

            // The rate badge shows only for moims tied to a store.
            if (mMoim.getStoreId() > 0) {
                txtDiscount.setVisibility(View.VISIBLE);
                String rateString = "FREE";
                // A discount of 0 shows "FREE". A discount of 15 shows "15%".
                if ( mMoim.getDiscount() > 0) {
                    rateString = mMoim.getDiscount() + "%";
                }
                txtDiscount.setText(rateString);
            } else {
                txtDiscount.setVisibility(View.GONE);
            }

            ((TextView) mView.findViewById(R.id.moim_detail_txt_title)).setText(mMoim.getTitle());
            ((TextView) mView.findViewById(R.id.moim_detail_txt_content)).setText(mMoim.getContent());

            ((TextView) mView.findViewById(R.id.moim_detail_txt_cnt_attendee)).setText(mMoim.getCntAttendee() + " / " + mMoim.getMaxAttendee());
            ((TextView) mView.findViewById(R.id.moim_detail_info_txt_cnt_attendee)).setText(mMoim.getCntAttendee() + " / " + mMoim.getMaxAttendee());
            ((TextView) mView.findViewById(R.id.moim_detail_info_txt_cnt_comment)).setText(String.valueOf(mMoim.getCntComment()));

            ((TextView) mView.findViewById(R.id.moim_detail_txt_datetime)).setText(meetAt);

            ((TextView) mView.findViewById(R.id.moim_detail_txt_price_orig)).setText(mMoim.getUserName());
            ((TextView) mView.findViewById(R.id.moim_detail_txt_price_discount)).setText(NumberUtil.nf(mMoim.getPriceOrig()) + getActivity().getString(R.string.txt_won));

            ((TextView) mView.findViewById(R.id.moim_detail_txt_location)).setText(mMoim.getAddress());

            // Cleared before refilling so a reload does not duplicate photos. img1 to img5 are
            // added in order, and null or empty ones are skipped.
            mViewPagerAdapter.clear();
            if (mMoim.getImg1() != null && !mMoim.getImg1().isEmpty()) {
                mViewPagerAdapter.addItem(mMoim.getImg1());
            }
            if (mMoim.getImg2() != null && !mMoim.getImg2().isEmpty()) {
                mViewPagerAdapter.addItem(mMoim.getImg2());
            }
            if (mMoim.getImg3() != null && !mMoim.getImg3().isEmpty()) {
                mViewPagerAdapter.addItem(mMoim.getImg3());
            }
            if (mMoim.getImg4() != null && !mMoim.getImg4().isEmpty()) {
                mViewPagerAdapter.addItem(mMoim.getImg4());
            }
            if (mMoim.getImg5() != null && !mMoim.getImg5().isEmpty()) {
                mViewPagerAdapter.addItem(mMoim.getImg5());
            }
            mViewPagerAdapter.notifyDataSetChanged();

            // Clears the previous map image before Picasso fetches the new one, so an old location
            // does not show during the load.
            mImgMap.setImageDrawable(null);

            Picasso.with(getActivity())
                    .load("http://maps.googleapis.com/maps/api/staticmap?zoom=15&size=600x200&key=YOUR_API_KEY&markers=color:red%7C" + mMoim.getLatitude() + "," + mMoim.getLongitude())
                    .centerInside().fit()
                    .into(mImgMap);

            if (isPassed) {
                mView.findViewById(R.id.moim_detail_txt_passed).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.moim_detail_txt_passed).setVisibility(View.GONE);
            }
            // Reset to the attend label and colour before the branches below, because a reload may
            // follow a leave state.
            mBtnJoin.setText(getString(R.string.action_moim_attend));
            mBtnJoin.setBackgroundResource(R.drawable.btn_colored_holo_light);
            mBtnJoin.setVisibility(View.VISIBLE);
            // The first matching case wins. Passed disables, then full disables (10 of 10
            // attendees, for example), then attended non-owner gets the leave style, then owner
            // hides the button, and anything else enables it.
            if (isPassed) {
                mBtnJoin.setEnabled(false);
            } else if (mMoim.getCntAttendee() >= mMoim.getMaxAttendee()) {
                mBtnJoin.setEnabled(false);
            } else if (mMoim.isAttended() && mMoim.getUserId() != mMe.getId()) {
                mBtnJoin.setBackgroundResource(R.drawable.btn_red_holo_light);
                mBtnJoin.setText(getString(R.string.action_moim_leave));
                mBtnJoin.setEnabled(true);
            } else if (mMe != null && mMoim.getUserId() == mMe.getId()) {
                mBtnJoin.setVisibility(View.GONE);
                mBtnJoin.setEnabled(false);
            } else {
                mBtnJoin.setEnabled(true);
            }
            // Replaces the listener set in onCreateView. Attend or leave is chosen from
            // mMoim.isAttended at tap time, which the event handlers keep current. No callback is
            // passed, so this screen changes only when a MoimAttendedEvent or MoimLeavedEvent
            // arrives.
            mBtnJoin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Auth.isLogin()) {
                        if (mMoim.isAttended()) {
                            MoimController.leave(moim_id, null);
                        } else {
                            MoimController.attend(moim_id, null);
                        }
                    } else {
                        MDialog.login(getActivity());
                    }

                }
            });

            if (mMoim.getStoreId() > 0) {
                mBtnOpenStore.setVisibility(View.VISIBLE);
                // The store id is read again from mMoim at click time, so a later reload with a
                // new store is followed.
                mBtnOpenStore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity)getActivity()).openMoimStoreDetailFragment(mMoim.getStoreId(), "search");
                    }
                });
            } else {
                mBtnOpenStore.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses mId rather than mMoim's id. On fail or error the grid keeps whatever it showed before.
     */
    private void updateAttendee() {
        MoimController.getAttendeeList(mId, true, new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                // update(JSONArray) rebuilds the list with the trailing "see all" cell.
                // notifyDataSetChanged then makes the grid redraw.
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
     * A logged-out user is asked to log in. A profile picture is required before the text is even
     * checked. Without one, the confirm dialog offers profile editing and nothing is posted. The
     * 500-character limit applies to the trimmed text.
     */
    protected void attemptPostComment() {
        // Trimmed once here. The length checks and the posted body use this trimmed text, not the
        // raw box content.
        final String commentBody = mMoimComment.getText().toString().trim();
        // Looked up before the request so the success callback can bump the visible comment count.
        final TextView cnt_comment = (TextView) mView.findViewById(R.id.moim_detail_info_txt_cnt_comment);

        mMe = Auth.getUser();
        if (mMe == null) {
            MDialog.login(getActivity());
            return;
        }
        String img_src = mMe.getImgSrc();

        // Only the confirm button does anything, opening profile editing. The null negative
        // listener just closes the dialog. Either way the method returns without posting.
        if (img_src == null || TextUtils.isEmpty(img_src)) {
            String msg = getString(R.string.msg_confirm_profile_portrait);
            MDialog.confirm(getActivity(), msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    ((MainActivity) getActivity()).openMyProfileEditFragment();
                }
            }, null);

            return;
        }

        if (TextUtils.isEmpty(commentBody)) {
            String msg = getString(R.string.error_comment_body_required);
            MDialog.alert(getActivity(), msg);
        } else if (commentBody.length() > 500) {
            String msg = getString(R.string.error_comment_too_long);
            MDialog.alert(getActivity(), msg);

        } else if (commentBody.length() > 0) {
            mMe = Auth.getUser();
            // On success the box is cleared and the comment goes to the front of mComments (newest
            // first) and the bottom of the list. On fail or error the typed text stays in the box.
            MoimController.postComment(mId, mMe.getId(), commentBody, new ResponseCallback() {
                @Override
                public void onSuccess(Object data) {
                    showProgress(false);
                    mMoimComment.setText("");

                    MoimComment tmp = new MoimComment((JSONObject) data);
                    // Inserting at index 0 leaves the last element, the paging cursor for
                    // updateComment, unchanged.
                    mComments.add(0, tmp);
                    appendComment(tmp);

                    // The count is parsed from the displayed text and copied into mMoim, once it
                    // has come, because updateComment compares the loaded total with
                    // mMoim.getCntComment. "4" becomes 5. The text must be a plain integer or
                    // parseInt throws.
                    int c = Integer.parseInt(cnt_comment.getText().toString()) + 1;
                    cnt_comment.setText("" + c);
                    if (mMoim != null) {
                        mMoim.setCntComment(c);
                    }

                }

                @Override
                public void onFail(String msg, int code) {
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }
    }


    /**
     * Loads the next page of comments after the current cursor and puts each row at the top of the
     * list view. A call made while another load is in flight does nothing.
     */
    private void updateComment() {
        if (!mIsUpdatingComment) {
            mIsUpdatingComment = true;

            // With no comments loaded, last_id stays 0, which is the request for the first page.
            int last_index = mComments.size() - 1;
            int last_id = 0;
            if (mComments.size() > 0) {
                last_id = mComments.get(last_index).getId();
            }

            showCommentLoading(true);
            // Reads mMoim, so it must run after loadData has set it, as loadData's success path
            // does.
            MoimController.loadComment(mMoim.getId(), last_id, new ResponseCallback() {
                @Override
                public void onSuccess(Object data) {
                    JSONArray list = (JSONArray) data;
                    if (list != null) {
                        int length = list.length();
                        if (length > 0) {
                            ArrayList<MoimComment> tmp_list = new ArrayList<>();
                            for (int i = 0; i < length; i++) {
                                JSONObject obj = null;
                                try {
                                    // A JSON entry that is not an object leaves obj null and is
                                    // skipped without stopping the loop.
                                    obj = (JSONObject) list.get(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (obj != null) {
                                    MoimComment tmp_comment = new MoimComment(obj);
                                    tmp_list.add(tmp_comment);
                                    // Each row goes to index 0. For rows A, B and C in that order,
                                    // the list view ends with C at the top, then B, then A.
                                    prependComment(tmp_comment);
                                }
                            }
                            if (tmp_list.size() > 0) {
                                mComments.addAll(tmp_list);
                            }


                            // The load button stays visible while the loaded count differs from
                            // the moim's total. Example: a total of 12 with 10 loaded shows it,
                            // and the next page of 2 hides it.
                            if (mComments.size() == mMoim.getCntComment()) {
                                mBtnCommentLoad.setVisibility(View.GONE);
                            } else {
                                mBtnCommentLoad.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Reached for an empty or null page too, releasing the guard. Button
                    // visibility then stays as it was.
                    mIsUpdatingComment = false;
                    showCommentLoading(false);
                }

                @Override
                public void onFail(String msg, int code) {
                    mIsUpdatingComment = false;
                    showCommentLoading(false);
                }

                @Override
                public void onError(VolleyError error) {
                    mIsUpdatingComment = false;
                    showCommentLoading(false);
                }
            });
        }
    }

    /**
     * Adds the row at the top with no scrolling, unlike appendComment. The list is made visible
     * first in case it started out hidden.
     */
    protected void prependComment(MoimComment tmp_comment) {

        mCommentList.setVisibility(View.VISIBLE);
        LinearLayout ll = (LinearLayout) mView.findViewById(R.id.moim_detail_comments);
        View v = makeCommentView(tmp_comment);
        if (v != null && ll != null) {
            ll.addView(v, 0);
        }

    }

    /**
     * Adds the row at the bottom, used for a freshly posted comment.
     */
    protected void appendComment(MoimComment tmp_comment) {
        mCommentList.setVisibility(View.VISIBLE);
        LinearLayout ll = (LinearLayout) mView.findViewById(R.id.moim_detail_comments);
        View v = makeCommentView(tmp_comment);
        if (v != null && ll != null) {
            ll.addView(v);
        }
        // Posted so the scroll runs after layout has measured the new row. Otherwise fullScroll
        // would stop short of it.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Builds one comment row, or returns null when no activity is attached. Both add methods skip
     * a null row.
     */
    private View makeCommentView(MoimComment tmp_comment) {
        LinearLayout ll = (LinearLayout) mView.findViewById(R.id.moim_detail_comments);

        int my_id = mMe != null ? mMe.getId() : 0;
        final int cmt_id = tmp_comment.getId();
        final int user_id = tmp_comment.getUserId();
        final String body = tmp_comment.getBody();
        final String user_icon = tmp_comment.getUserIcon();
        final String user_nickname = tmp_comment.getUserName();
        final String timestamp = DateConverter.timestampToRelativeString(getActivity(), tmp_comment.getCreatedAt());

        View row = null;
        Activity activity = getActivity();
        if (activity != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.moim_detail_comment_list_item, ll, false);
            // Example: comment id 42 gets the tag "comment_42". The delete path uses this tag to
            // find the row again for its animation and removal.
            final String tag = "comment_" + cmt_id;
            row.setTag(tag);
            View.OnClickListener onclick;
            Object tagobj = row.getTag();
            SquareImageView userIcon = (SquareImageView) row.findViewById(R.id.moim_detail_comment_list_usericon);
            userIcon.setCorner(true);
            TextView commentBody = (TextView) row.findViewById(R.id.moim_detail_comment_list_body);
            TextView userNick = (TextView) row.findViewById(R.id.moim_detail_comment_list_username);
            TextView commentTime = (TextView) row.findViewById(R.id.moim_detail_comment_list_timestamp);
            int margin = (int) DisplayUtil.DpToPixel(5); // margin in pixels
            RoundCornersTransformation rct = new RoundCornersTransformation(margin);
            String img_thumb = ImageUtils.getProfileThumbnail(user_icon);

            // Picasso loads a 100 px center-cropped thumbnail with 5 dp rounded corners. The
            // placeholder shows until the image arrives.
            Picasso.with(getActivity()).load(img_thumb).resize(100, 100).centerCrop().transform(rct).placeholder(R.drawable.user_placeholder).into(userIcon);
            userNick.setText(user_nickname);
            commentTime.setText(timestamp);
            commentBody.setText(body);


            // One listener serves both the icon and the nickname, opening that comment author's
            // profile.
            onclick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.openProfileFragment(user_id);
                    }
                }
            };

            userIcon.setOnClickListener(onclick);
            userNick.setOnClickListener(onclick);
            row.findViewById(R.id.moim_detail_comment_btn_report).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Auth.isLogin()) {
                        final User user = Auth.getUser();
                        String[] items;


                        // The menu has two items. Index 0 is Delete for the author's own comment
                        // and Report for anyone else's. Index 1 is Cancel, which only dismisses
                        // the dialog.
                        if (user_id == user.getId()) {
                            items = new String[]{getString(R.string.action_delete), getString(R.string.action_cancel)};
                        } else {
                            items = new String[]{getString(R.string.action_report), getString(R.string.action_cancel)};
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                                if (i == 0 && user_id == user.getId()) {
                                    // On success the row slides out before it is removed. The
                                    // count is lowered only after the animation ends.
                                    MoimController.deleteComment(getActivity(), mMoim.getId(), cmt_id, new ResponseCallback() {
                                        @Override
                                        public void onSuccess(Object data) {

                                            Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
                                            slideOut.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    TextView cmtCount = (TextView) mView.findViewById(R.id.moim_detail_info_txt_cnt_comment);
                                                    // Parsed from the shown text: "5" becomes 4. The
                                                    // text must be a plain integer or parseInt throws.
                                                    int cnt_comment = Integer.parseInt(cmtCount.getText().toString()) - 1;
                                                    cmtCount.setText("" + cnt_comment);

                                                    // Removal is posted rather than done inside
                                                    // onAnimationEnd, so the view is not detached while
                                                    // its own animation callback is still running.
                                                    ll.post(new Runnable(){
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
                                            // Found by the tag set when the row was built.
                                            // findViewWithTag returns the first match under mView.
                                            mView.findViewWithTag(tag).startAnimation(slideOut);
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
                                } else if (i == 0) {
                                    // Filed against the comment id with the current user as
                                    // reporter. ReportController receives the activity and handles
                                    // the request from there.
                                    Report report = new Report();
                                    report.setTarget("COMMENT");
                                    report.setTargetId(cmt_id);
                                    report.setUserId(user.getId());
                                    report.setReason("댓글 신고");
                                    ReportController.report(getActivity(), report);
                                }
                                // Dismissed for every choice, including Cancel at index 1.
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


    @Override
    public void onResume() {
        super.onResume();

        try {
            // The keyboard is hidden on resume and again on pause, through the comment box's
            // window token. Any failure, such as a missing activity, is only printed.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow((mView.findViewById(R.id.moim_detail_txt_post_body)).getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow((mView.findViewById(R.id.moim_detail_txt_post_body)).getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the bus events from reaching a fragment whose views are gone.
        MyBus.unregister(this);
    }

    /**
     * Puts two fixed rows from makeCommentView1 and makeCommentView2 at the top. The second insert
     * also goes to index 0, so makeCommentView2's row ends up above the other.
     */
    protected void prependComment() {

        mCommentList.setVisibility(View.VISIBLE);
        LinearLayout ll = (LinearLayout) mView.findViewById(R.id.moim_detail_comments);
        View v = makeCommentView1();
        if (v != null && ll != null) {
            ll.addView(v, 0);
        }
        v = makeCommentView2();
        if (v != null && ll != null) {
            ll.addView(v, 0);
        }
    }

    /**
     * Fills only the nickname and body of an inflated row with literal text. There is no icon,
     * timestamp or click handling, and the row is tagged "comment_2".
     */
    private View makeCommentView1() {
        LinearLayout ll = (LinearLayout) mView.findViewById(R.id.moim_detail_comments);

        int my_id = 1;
        String body = "참여합니다.";
        String user_nickname = "제라드";

        View row = null;
        Activity activity = getActivity();
        if (activity != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.moim_detail_comment_list_item, ll, false);
            final String tag = "comment_2";
            row.setTag(tag);
            Object tagobj = row.getTag();
            TextView commentBody = (TextView) row.findViewById(R.id.moim_detail_comment_list_body);
            TextView userNick = (TextView) row.findViewById(R.id.moim_detail_comment_list_username);
            int margin = (int) DisplayUtil.DpToPixel(5); // margin in pixels
            RoundCornersTransformation rct = new RoundCornersTransformation(margin);

            userNick.setText(user_nickname);
            commentBody.setText(body);
        }
        return row;
    }

    /**
     * Same as makeCommentView1 with different literal text, tagged "comment_22".
     */
    private View makeCommentView2() {
        LinearLayout ll = (LinearLayout) mView.findViewById(R.id.moim_detail_comments);

        int my_id = 11;
        String body = "거기가 어디에요?";
        String user_nickname = "알론소";

        View row = null;
        Activity activity = getActivity();
        if (activity != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.moim_detail_comment_list_item, ll, false);
            final String tag = "comment_" + "22";
            row.setTag(tag);
            Object tagobj = row.getTag();
            TextView commentBody2 = (TextView) row.findViewById(R.id.moim_detail_comment_list_body);
            TextView userNick2 = (TextView) row.findViewById(R.id.moim_detail_comment_list_username);
            int margin = (int) DisplayUtil.DpToPixel(5); // margin in pixels
            RoundCornersTransformation rct = new RoundCornersTransformation(margin);

            userNick2.setText(user_nickname);
            commentBody2.setText(body);
        }
        return row;
    }

    /**
     * Swaps the whole content area for the loading view and back. loadData shows it before the
     * request and hides it in every callback.
     */
    public void showLoading(boolean show) {
        if (show) {
            mView.findViewById(R.id.moim_detail_content_wrapper).setVisibility(View.GONE);
            mView.findViewById(R.id.moim_detail_loading).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.moim_detail_content_wrapper).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.moim_detail_loading).setVisibility(View.GONE);
        }
    }

    /**
     * Hiding the spinner does not bring the load button back. updateComment's success path decides
     * that from the comment count.
     */
    public void showCommentLoading(boolean show) {
        if (show) {
            mView.findViewById(R.id.moim_detail_comment_btn_load).setVisibility(View.GONE);
            mView.findViewById(R.id.moim_detail_comment_loading).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.moim_detail_comment_loading).setVisibility(View.GONE);
        }
    }

    /**
     * The dialog is created on first use and reused afterwards. show(true) sets its texts and
     * makes it cancelable before showing.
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
     * Backs the attendee grid. Each cell is a SquareImageView showing a user thumbnail, or the
     * chevron cell that opens the full attendee list.
     */
    private class GridAdapter extends BaseAdapter {
        private static final String TAG = "GridAdapter";
        private Context mContext;

        private List<User> mList = new ArrayList<>();

        public GridAdapter(Context c) {
            mContext = c;
        }

        /**
         * Example: three valid attendees become four cells, the last being the id-0 chevron. An
         * empty or null array clears the list and hides the grid.
         */
        public void update(JSONArray mTopicList) {
            if (mTopicList == null || mTopicList.length() == 0) {
                mList.clear();
                hideView(mGridLikeList);
            } else {
                mList.clear();
                showView(mGridLikeList);

                int length = mTopicList.length();
                for (int i = 0; i < length; i++) {
                    try {
                        // An entry that fails to parse is left out. The other attendees and the
                        // trailing cell are still added.
                        User tmp = new User(mTopicList.getJSONObject(i));
                        mList.add(tmp);
                    } catch (JSONException e) {

                    }
                }

                // trailing entry with id 0 opens the full attendee list
                User tmp = new User();
                tmp.setId(0);
                mList.add(tmp);

            }
        }

        /**
         * Keeps a reference to the caller's list rather than copying it, and adds no trailing
         * chevron cell.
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView. Background and corners are set only when a
            // new view is made.
            SquareImageView row = (SquareImageView) convertView;

            if (row == null) {
                row = new SquareImageView(getActivity());
                row.setBackgroundResource(R.drawable.border_photo);
                row.setCorner(true);
            }
            final User user = (User) getItem(position);

            // A negative id hides the whole grid. Id 0 draws the chevron, and a positive id draws
            // that user's thumbnail.
            if (user.getId() < 0) {
                hideView(mGridLikeList);
            } else if (user.getId() == 0) {
                showView(mGridLikeList);
                row.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
                // Cancels any pending load on a recycled cell, so an image meant for an earlier
                // position does not land in it.
                Picasso.with(getActivity()).cancelRequest(row);
                Picasso.with(getActivity())
                        .load(R.drawable.btn_chevron_right_n)
                        .fit()
                        .into(row);
            } else {
                showView(mGridLikeList);
                int margin = (int) DisplayUtil.DpToPixel(5); // margin in pixels
                RoundCornersTransformation rct = new RoundCornersTransformation(margin);

                String img_src = user.getImgSrc();


                // Same cancel as the chevron branch. Here it stops a previous user's thumbnail
                // from overwriting this one.
                Picasso.with(getActivity()).cancelRequest(row);

                if (img_src != null && !TextUtils.isEmpty(img_src)) {

                    String img_thumb = ImageUtils.getProfileThumbnail(img_src);

                    Picasso.with(getActivity())
                            .load(img_thumb)
                            .resize(100, 100).centerCrop()
                            .transform(rct)
                            .placeholder(R.drawable.user_placeholder)
                            .into(row);
                } else {
                    Picasso.with(getActivity())
                            .load(R.drawable.user_placeholder)
                            .resize(100, 100).centerCrop()
                            .transform(rct)
                            .into(row);
                }
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Positive ids open that user's profile. Any other id, including the trailing
                    // 0, opens the attendee list for mId.
                    if (user.getId() > 0) {
                        ((MainActivity) getActivity()).openProfileFragment(user.getId());
                    } else {
                        ((MainActivity) getActivity()).openMoimAttendeeListFragment(mId);
                    }
                }
            });
            return row;
        }

    }

    private void hideView(View v) {
        v.setVisibility(View.GONE);
    }

    private void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Reads mMoim, so it relies on the moim having loaded before the event arrives. It switches
     * the button to the leave style and refreshes both attendee counts and the grid.
     */
    public void onEventMainThread(MoimAttendedEvent e) {

        mBtnJoin.setBackgroundResource(R.drawable.btn_red_holo_light);
        mBtnJoin.setText(getString(R.string.action_moim_leave));
        mMoim.setCntAttendee(e.getCntAttendee());
        mMoim.setAttended(true);
        ((TextView) mView.findViewById(R.id.moim_detail_txt_cnt_attendee)).setText(mMoim.getCntAttendee() + " / " + mMoim.getMaxAttendee());
        ((TextView) mView.findViewById(R.id.moim_detail_info_txt_cnt_attendee)).setText(mMoim.getCntAttendee() + " / " + mMoim.getMaxAttendee());
        updateAttendee();
    }

    /**
     * Mirror of the attended handler: it restores the attend style, clears the attended flag and
     * reloads the attendee grid.
     */
    public void onEventMainThread(MoimLeavedEvent e) {

        mBtnJoin.setText(getString(R.string.action_moim_attend));
        mBtnJoin.setBackgroundResource(R.drawable.btn_colored_holo_light);
        mMoim.setCntAttendee(e.getCntAttendee());
        mMoim.setAttended(false);
        ((TextView) mView.findViewById(R.id.moim_detail_txt_cnt_attendee)).setText(mMoim.getCntAttendee() + " / " + mMoim.getMaxAttendee());
        ((TextView) mView.findViewById(R.id.moim_detail_info_txt_cnt_attendee)).setText(mMoim.getCntAttendee() + " / " + mMoim.getMaxAttendee());
        ((TextView) mView.findViewById(R.id.moim_detail_txt_cnt_attendee)).setText(mMoim.getCntAttendee() + " / " + mMoim.getMaxAttendee());
        ((TextView) mView.findViewById(R.id.moim_detail_info_txt_cnt_attendee)).setText(mMoim.getCntAttendee() + " / " + mMoim.getMaxAttendee());
        updateAttendee();
    }

    /**
     * Refetches and redraws everything through loadData, including the loading view.
     */
    public void onEventMainThread(MoimUpdatedEvent e) {
        loadData();
    }

    /**
     * Goes through the deferred finish, so a close that arrives while the fragment is paused waits
     * until it is resumed and visible.
     */
    public void onEventMainThread(MoimDetailCloseEvent e) {
        finish();
    }


	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

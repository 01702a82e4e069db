/*
 * Shows the logged-in user's own profile: up to eight photos in a grid, nickname, sex, age, job,
 * intro, town, follow and visit counts, and the latest say. The screen starts behind a loading
 * view. When the enter animation ends, or at once if no animation loads, LoadContentTask re-reads
 * the user from Auth and fetches the latest say through UserController. updateUI then fills every
 * view and reveals the content. updateUI also runs on resume, on visibility-hint changes and on
 * each AuthUserUpdatedEvent from MyBus. mId, taken from Auth in onCreate, gates the say-list link
 * and is shown in the error dialog that failed raises before closing the screen.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.peldenor.android.ui.FixedGridView;
import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.ImageViewActivity;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.dongnaemon.android.event.AuthUserUpdatedEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Say;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.DateConverter;
import com.peldenor.util.FragmentUtils;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.NetworkUtils;
import com.peldenor.util.StringUtil;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MyProfileFragment extends BaseFragment {
    private static final String TAG = "MyProfileFragment";
    /**
     * Holds the instance handed out by getInstance; newInstance builds a separate fragment and
     * leaves this field alone.
     */
    private static MyProfileFragment mFragment = null;
    private GridAdapter mGridAdapter = null;

    private User mUser = null;
    private User mMe = null;
    /**
     * Id of the logged-in user, set in onCreate; stays 0 when no one is logged in or Auth has no
     * user, which makes onCreateView raise the failure dialog and makes the say-group tap do
     * nothing.
     */
    private int mId = 0;

    /**
     * Set while updateUI runs, so a call that arrives during an update returns without touching
     * the views; cleared at the end of every run.
     */
    private boolean mIsUpdatingUI = false;
    private View mView;
    private FixedGridView mGridView;

    public static MyProfileFragment newInstance() {
        MyProfileFragment fragment = new MyProfileFragment();
        return fragment;
    }

    /**
     * Lazily creates the shared instance on the first call and returns that same object on every
     * later call.
     */
    public static MyProfileFragment getInstance() {
        if( mFragment == null ) mFragment = new MyProfileFragment();
        return mFragment;
    }

    public MyProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here so onEventMainThread receives AuthUserUpdatedEvent while this fragment
        // exists; unregistered in onDestroy.
        MyBus.register(this);
        if (Auth.isLogin()) {
            mMe = Auth.getUser();
            if( mMe != null ) mId = mMe.getId();
        }
    }

    /**
     * Appends the current mId to the error text so a failed load can be told apart; dismissing the
     * alert calls finish to leave the screen. Used when there is no logged-in id and when the load
     * task fails or is cancelled.
     */
    public void failed() {
        String msg = getString(R.string.error_loading_content);
        MDialog.alert(getActivity(), msg + "  (id:" + mId + ")", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Swaps between the content and loading views; it reads mView, so it is only valid once
     * onCreateView has run.
     */
    public void showLoading(boolean show) {
        if( show ) {
            mView.findViewById(R.id.myprofile_content).setVisibility(View.GONE);
            mView.findViewById(R.id.myprofile_loading).setVisibility(View.VISIBLE);
        }
        else {
            mView.findViewById(R.id.myprofile_content).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.myprofile_loading).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_myprofile, container, false);

        mGridView = (FixedGridView) mView.findViewById(R.id.myprofile_grid_photos);
        // The adapter is built from the inflated view's context and starts empty; updateUI fills
        // it later.
        mGridAdapter = new GridAdapter(mView.getContext());
        mGridView.setAdapter(mGridAdapter);

        // Content stays hidden until updateUI finds a user and calls showLoading(false), so
        // without a user the loading view stays up.
        showLoading( true );
        // With no logged-in id the failure alert is raised at once, but the listeners are still
        // wired and the view is still returned below.
        if( mId <= 0 ) {
            failed();
        }
        mView.findViewById(R.id.btn_myprofile_ab_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mView.findViewById(R.id.btn_myprofile_ab_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit screen opens only while the network is connected; otherwise the tap
                // returns without opening it.
                NetworkUtils n = new NetworkUtils();
                if( n.isConnected(getActivity()) == false ) {
                    return;
                }
                ((MainActivity) getActivity()).openMyProfileEditFragment();
            }
        });
        mView.findViewById(R.id.myprofile_say_group).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The say list needs a positive user id, so with mId at 0 the tap is ignored.
                if( mId > 0 )
                    ((MainActivity) getActivity()).openSayListFragment(mId);
            }
        });

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reading the user on every resume lets changes made on other screens, such as the edit
        // screen, show on return.
        mUser = Auth.getUser();
        updateUI();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This can be called before onCreateView; updateUI then does nothing because mView is
        // still null.
        mUser = Auth.getUser();
        updateUI();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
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
    public void onDestroy() {
        super.onDestroy();
        MyBus.unregister(this);
    }

    @Override
    public void update() {

    }

    /**
     * Rebuilds every profile field from Auth.getUser. Nothing happens before the view exists or
     * when Auth has no user, and in those cases the loading view stays shown.
     */
    public void updateUI() {
        if( mIsUpdatingUI == false ) {
            mIsUpdatingUI = true;

            if (mView != null) {
                mUser = Auth.getUser();
                if (mUser != null) {
                    // The grid is rebuilt from scratch on every call, and addItem skips null,
                    // empty and blank image fields, so it holds 0 to 8 photos. For example, with
                    // only img1 and img3 set, the grid shows 2 photos and img3 sits at position 1.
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
                    // An empty grid is hidden so no blank area is left in the layout.
                    if(mGridAdapter.getCount() > 0) {
                        mGridView.setVisibility(View.VISIBLE);
                    }
                    else {
                        mGridView.setVisibility(View.GONE);
                    }
                    // nickname
                    ((TextView) mView.findViewById(R.id.myprofile_user_nickname)).setText(mUser.getNickname());

                    // age
                    String sex = "";
                    // Any value other than exactly "male", including an empty string, shows the
                    // female label.
                    if (mUser.getSex().equals("male"))
                        sex = getString(R.string.txt_sex_male);
                    else
                        sex = getString(R.string.txt_sex_female);
                    // The age is left blank unless getDob() starts with a four-digit year. The age
                    // counts the birth year as 1, so someone born this year shows as 1 and someone
                    // born the year before shows as 2.
                    int year_birth = mUser.getDob().matches("\\d{4}.*") ? Integer.parseInt(mUser.getDob().substring(0, 4)) : 0;
                    int year = new GregorianCalendar().get(Calendar.YEAR);
                    // Worked through: with a dob that starts 30 years before the current year,
                    // year_birth is that year, so age = 30 + 1 = 31.
                    int age = (year - year_birth) + 1;

                    TextView txtSex = (TextView) mView.findViewById(R.id.myprofile_user_sex);
                    if (txtSex != null)
                        txtSex.setText(sex);

                    Locale current = StringUtil.getLocale(getActivity());
                    // year_birth 0 means dob had no leading four-digit year. The Korea locale and
                    // the bare Korean language locale both get the Korean age suffix, and every
                    // other locale gets "years old".
                    if (year_birth == 0)
                        ((TextView) mView.findViewById(R.id.myprofile_user_age)).setText("");
                    else if (current.equals(Locale.KOREA) || current.equals(Locale.KOREAN))
                        ((TextView) mView.findViewById(R.id.myprofile_user_age)).setText(age + "세");
                    else
                        ((TextView) mView.findViewById(R.id.myprofile_user_age)).setText(age + " years old");


                    // job
                    ((TextView) mView.findViewById(R.id.myprofile_user_job)).setText(mUser.getJob());

                    // user intro
                    String user_text = mUser.getText();
                    // A missing or empty intro is replaced by a placeholder sentence in Korean or
                    // English, chosen by the same locale test as the age.
                    if (user_text == null || TextUtils.isEmpty(user_text)) {
                        if (current.equals(Locale.KOREA) || current.equals(Locale.KOREAN))
                            user_text = "아직 자기소개를 입력하지 않으셨습니다.";
                        else
                            user_text = "This user did not enter self introduction yet.";
                    }
                    ((TextView) mView.findViewById(R.id.myprofile_user_text)).setText(user_text);

                    // location
                    ((TextView) mView.findViewById(R.id.myprofile_user_town)).setText(mUser.getTown1() + " " + mUser.getTown2() + " " + mUser.getTown3());

                    // distance
                    ((TextView) mView.findViewById(R.id.myprofile_user_distance)).setText("");

                    // following / follower
                    ((TextView) mView.findViewById(R.id.myprofile_txt_following)).setText(mUser.getCntFollowing() + "");
                    ((TextView) mView.findViewById(R.id.myprofile_txt_follower)).setText(mUser.getCntFollower() + "");

                    // day and total
                    ((TextView) mView.findViewById(R.id.myprofile_cnt_today)).setText(mUser.getCntToday() + "");
                    ((TextView) mView.findViewById(R.id.myprofile_cnt_total)).setText(mUser.getCntTotal() + "");

                    // latest say
                    mView.findViewById(R.id.myprofile_say_group).setVisibility(View.GONE);

                    // latest badge
                    mView.findViewById(R.id.myprofile_txt_nobadge).setVisibility(View.VISIBLE);
                    // The no-badge text is always shown and the badge grid hidden; no badge data
                    // is read here.
                    mView.findViewById(R.id.myprofile_grid_badge).setVisibility(View.GONE);

                    // The say group was hidden a few lines above and is shown again only when
                    // checkSay returns true. LoadContentTask attaches the latest say to the user
                    // before this runs.
                    if (mUser.checkSay()) {
                        Say say = mUser.getLatestSay();
                        ((TextView) mView.findViewById(R.id.myprofile_say_body)).setText(say.getBody());
                        ((TextView) mView.findViewById(R.id.myprofile_say_timestamp)).setText(DateConverter.timestampToRelativeString(getActivity(), say.getCreatedAt()));
                        ((TextView) mView.findViewById(R.id.myprofile_say_item_comment_cnt)).setText(say.getCntComment() + "");
                        ((TextView) mView.findViewById(R.id.myprofile_say_item_like_cnt)).setText(say.getCntLike() + "");

                        ImageView sayImage = (ImageView) mView.findViewById(R.id.myprofile_say_image);
                        // An empty image source hides the image. Otherwise the thumbnail URL is
                        // the source with a size suffix appended, and Picasso fits it into the
                        // view's bounds.
                        if (!say.getImgSrc().isEmpty()) {
                            sayImage.setVisibility(View.VISIBLE);
                            final String img = say.getImgSrc() + ".100x100xCROP.jpg";
                            Picasso.with(getActivity()).load(img).fit().into(sayImage);
                        } else {
                            sayImage.setVisibility(View.GONE);
                        }

                        mView.findViewById(R.id.myprofile_say_group).setVisibility(View.VISIBLE);
                    } else {
                        mView.findViewById(R.id.myprofile_say_group).setVisibility(View.GONE);
                    }

                    // Only reached when a user was found, so the content is revealed only after
                    // every field above has been set.
                    showLoading(false);
                }
            }
            // Cleared outside the null checks so that an early return for a missing view or user
            // does not leave later calls locked out.
            mIsUpdatingUI = false;
        }
    }

    /**
     * Content loads when the enter animation ends, or at once when no animation loads. With
     * animations disabled, the duration is zeroed so loading still starts at once through
     * onAnimationEnd.
     */
    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation animation = null;

        // load the animation
        try {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if( FragmentUtils.animationEnabled() == false ) {
                animation.setDuration(0);
            }
            animation.setAnimationListener( new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if( enter ) {
                        // Only an entering transition loads content; the end of an exit animation
                        // does nothing.
                        loadContent();
                    }
                }
            } );
        }
        catch( Exception e ) {
            // If the animation cannot be loaded, for example when nextAnim is 0, the default is
            // used with no listener attached, and an entering screen loads its content at once.
            animation = super.onCreateAnimation(transit, enter, nextAnim);
            if( enter ) {
                loadContent();
            }
        }
        return animation;
    }


    /**
     * Each call builds a new task, because a single AsyncTask instance can only be executed once;
     * execute runs it on AsyncTask's default executor.
     */
    private void loadContent() {
        LoadContentTask task = new LoadContentTask();
        task.execute();
    }

    /**
     * onPreExecute hides the content on the UI thread, doInBackground refreshes the user and
     * latest say off the main thread, and onPostExecute either redraws or raises the error dialog.
     */
    private class LoadContentTask extends AsyncTask<String, Integer, Boolean> {
        public LoadContentTask() {
        }
        @Override
        protected void onPreExecute() {
            showLoading(true);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean success = true;

            // user
            mUser = mMe = Auth.getUser();
            if( mUser == null ) {
                success = false;
            }
            else {
                // latest say
                Say say = UserController.getLatestSay(mUser.getId());
                // A null result leaves the user's current say as it is and does not fail the task;
                // only a missing user does.
                if (say != null) {
                    mUser.setLatestSay(say);
                }
            }
            return success;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * A cancelled load is reported with the same error dialog as a failed one.
         */
        protected void onCancelled() {
            super.onCancelled();
            failed();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The fragment may have been detached while the task ran; getString and view access
            // need it attached, so results that arrive late are dropped.
            if( isAdded() == false ) {
                return;
            }
            if (result == true) {
                updateUI();
            } else {
                failed();
            }
        }
    }

    /**
     * Delivered while the fragment is registered on MyBus, from onCreate to onDestroy; redraws
     * from the current Auth user.
     */
    public void onEventMainThread(AuthUserUpdatedEvent e) {
        updateUI();
    }

    /**
     * Keeps the profile photo URLs in the order they were added. Each cell loads a 200x200
     * center-cropped thumbnail, and a tap opens ImageViewActivity with the full list and the
     * tapped index.
     */
    private class GridAdapter extends BaseAdapter {
        private static final String TAG = "MainGridAdapter";
        private List<String> items = new ArrayList<>();
        private Context mContext;

        public GridAdapter(Context context) {
            mContext = context;
        }

        public void clear() {

            items.clear();
        }

        public int getCount() {
            return items != null ? items.size() : 0;
        }

        public List<String> getAll(){
            return items;
        }

        public Object getItem(int position) {
            // Positions at or past the end return null instead of throwing.
            return items != null && position < items.size() ? items.get(position) : null;
        }

        /**
         * Stores the URL trimmed, and skips null, empty or blank values. For example, " a.jpg " is
         * stored as "a.jpg", and a value of only spaces is dropped.
         */
        public void addItem(String url) {
            if (url != null && url.length() > 0) {
                url = url.trim();
                if (url.length() > 0)
                    items.add(url);
            }
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused as they are; the image, touch listener and click listener
            // are set again on every bind, so they match the current position.
            SquareImageView view = (SquareImageView) convertView;
            if (view == null) {
                view = new SquareImageView(mContext);
            }
            String url = items.get(position);
            // ImageUtils turns the stored URL into its thumbnail form, and the placeholder shows
            // until Picasso finishes loading.
            String img_thumb = ImageUtils.getProfileThumbnail(url);
            Picasso.with(getActivity()).load(img_thumb).resize(200, 200).centerCrop().placeholder(R.drawable.user_placeholder).into(view);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch( event.getAction() ) {
                        case MotionEvent.ACTION_DOWN: {
                            SquareImageView tmp = (SquareImageView) v;
                            if( tmp != null ) {
                                // Pressing darkens the current drawable with translucent black,
                                // alpha 0x33 out of 0xFF, drawn over it. Release or cancel clears
                                // the filter.
                                tmp.getDrawable().setColorFilter( 0x33000000, PorterDuff.Mode.SRC_ATOP);
                                tmp.invalidate();
                            }
                        }
                        break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            SquareImageView tmp = (SquareImageView) v;
                            if( tmp != null ) {
                                tmp.getDrawable().clearColorFilter();
                                tmp.invalidate();
                            }
                        }
                        break;
                    }
                    // Returning false leaves the event unconsumed, so the view's own handling
                    // still fires the click listener on release.
                    return false;
                }
            });
            view.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ImageViewActivity.class);
                    // The cast holds because getAll returns the adapter's own ArrayList, so the
                    // viewer gets the URLs in grid order and current_item indexes into them.
                    intent.putStringArrayListExtra("images", (ArrayList<String>) getAll());
                    intent.putExtra("current_item", position);
                    mContext.startActivity(intent);
                }
            } );
            return view;
        }
    }
}

/*
 * Shows one plaza item in detail (a notice, a say, or an article) with its likers and comments,
 * and lets the signed-in user like it, comment, delete their own comments and report other
 * people's. newInstance puts the item into the arguments, onCreate reads it back along with the
 * current user, and onCreateView inflates and wires the controls while only the loading view is
 * visible. Data is fetched only when the enter animation ends: loadData refreshes mItem from the
 * server and then calls updateUI, updateLikeList and updateComment in that order. Like and unlike
 * events from MyBus re-render the screen from mItem. mComments and the comment LinearLayout are
 * kept in step by the post and load paths.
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
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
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
import com.peldenor.dongnaemon.android.controller.PlazaController;
import com.peldenor.dongnaemon.android.controller.ReportController;
import com.peldenor.dongnaemon.android.event.PlazaItemCommentPostedEvent;
import com.peldenor.dongnaemon.android.event.PlazaItemLikeEvent;
import com.peldenor.dongnaemon.android.event.PlazaItemUnlikeEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Notice;
import com.peldenor.dongnaemon.android.model.Plaza;
import com.peldenor.dongnaemon.android.model.PlazaComment;
import com.peldenor.dongnaemon.android.model.Report;
import com.peldenor.dongnaemon.android.model.Say;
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

/**
 * The back button, the load-failure alert and that alert's fallback all close the screen through
 * finish() from BaseFragment.
 */
public class PlazaDetailFragment extends BaseFragment {

    private static final String TAG = null;
    /**
     * Key under which newInstance stores the parcelable item and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "item";
    /**
     * The item on screen. loadData updates it in place from the server response, the like handler
     * reads its liked state, and a posted comment writes the new count back into it.
     */
    private Plaza.Item mItem;
    /**
     * Feeds the like grid with one cell per liker plus a trailing "more" cell; see GridAdapter.
     */
    private GridAdapter mGridAdapter;
    private GridView mGridLikeList;
    /**
     * User captured once in onCreate. loadData sends no request when this is null, and
     * attemptPostComment and makeCommentView read from it directly.
     */
    private User mMe;
    private View mView;
    /**
     * Created on first use by showProgress and reused for every later post.
     */
    private ProgressDialog mProgressDialog;
    private EditText mPlazaComment;
    private Button mPlazaCommentPost;
    private LinearLayout mCommentList;
    private Button mCommentLoadBtn;
    /**
     * True while a comment page request is in flight; updateComment starts nothing while it is
     * set.
     */
    protected boolean mIsUpdatingComment = false;
    /**
     * Comments held so far; the last entry is the oldest one, and its id is used as the paging
     * cursor.
     */
    private List<PlazaComment> mComments = new ArrayList<PlazaComment>();
    private int mId;
    private Say mSay;


    /**
     * Use this instead of the constructor so that onCreate finds the item, including when the
     * framework re-creates the fragment from its saved arguments.
     */
    public static PlazaDetailFragment newInstance(Plaza.Item item) {
        PlazaDetailFragment fragment = new PlazaDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mItem stays null and loadData then goes straight to failed().
        if (getArguments() != null) {
            mItem = getArguments().getParcelable(ARG_PARAM1);
            // Read only here, so signing in or out later does not change mMe for this screen.
            mMe = Auth.getUser();
        }
    }

    /**
     * Tells the user the item could not be loaded and closes the screen once the alert is
     * dismissed. If building or showing the alert throws, the catch closes the screen at once so
     * an empty page is never left open.
     */
    public void failed() {
        String msg = getString(R.string.error_loading_say);
        try {
            MDialog.alert(getActivity(), msg + " (error no: " + mId + ")", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Switches between the content area and the loading indicator; true hides the content and
     * false shows it again.
     */
    public void showLoading(boolean isLoading) {
        if (isLoading) {
            mView.findViewById(R.id.plaza_detail_content).setVisibility(View.GONE);
            mView.findViewById(R.id.plaza_detail_loading).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.plaza_detail_content).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.plaza_detail_loading).setVisibility(View.GONE);
        }
    }

    /**
     * True hides the "load more" button and shows the spinner. False only hides the spinner and
     * does not bring the button back, so the success path of updateComment alone decides whether
     * it reappears.
     */
    public void showCommentLoading(boolean isLoading) {
        if (isLoading) {
            mView.findViewById(R.id.plaza_detail_comment_btn_load).setVisibility(View.GONE);
            mView.findViewById(R.id.plaza_detail_comment_loading).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.plaza_detail_comment_loading).setVisibility(View.GONE);
        }
    }

    /**
     * Creates the dialog on the first call and reuses it after that. A call with false before any
     * call with true creates a dialog and dismisses it straight away.
     */
    private void showProgress(boolean show) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
        }

        if (show) {
            mProgressDialog.setTitle(getString(R.string.msg_wait));
            mProgressDialog.setMessage(getString(R.string.msg_writing_comment));
            mProgressDialog.setIndeterminate(true);
            // Cancelable, so the user can close the dialog while the post is still running; the
            // background task carries on regardless.
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Builds and wires the view but loads no data here; the page stays in its loading state until
     * onCreateAnimation's listener calls loadData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_plaza_detail, container, false);

        // Hides the content until loadData's callback calls showLoading(false).
        showLoading(true);
        mGridLikeList = (GridView) mView.findViewById(R.id.plaza_detail_like_list);

        // Wired in before any data exists; the grid fills once updateLikeList gets a response.
        mGridAdapter = new GridAdapter(getActivity());
        mGridLikeList.setAdapter(mGridAdapter);

        mView.findViewById(R.id.btn_plaza_detail_ab_back).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });


        mPlazaCommentPost = (Button) mView.findViewById(R.id.plaza_detail_btn_post_comment);
        mPlazaCommentPost.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        attemptPostComment();
                    }
                }
        );
        mPlazaComment = (EditText) mView.findViewById(R.id.plaza_detail_txt_post_body);
        mPlazaComment.addTextChangedListener(new TextWatcher() {

            // Uses the trimmed text, so typing only spaces, for example "   ", leaves the post
            // button disabled. The button's state before the first edit comes from the layout.
            public void afterTextChanged(Editable editable) {
                String body = mPlazaComment.getText().toString().trim();
                if (body.length() > 0) {
                    mPlazaCommentPost.setEnabled(true);
                } else {
                    mPlazaCommentPost.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        mCommentList = (LinearLayout) mView.findViewById(R.id.plaza_detail_comments);
        mCommentLoadBtn = (Button) mView.findViewById(R.id.plaza_detail_comment_btn_load);
        mCommentLoadBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateComment();
            }
        });
        // Hidden until a loaded page shows that the server holds more comments than mComments.
        mCommentLoadBtn.setVisibility(View.GONE);

        // Like and unlike answers arrive as events; paired with the unregister in onDestroyView.
        MyBus.register(this);
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the register in onCreateView, so no bus event reaches this fragment after
        // its view is gone.
        MyBus.unregister(this);
    }

    /**
     * Delivered on the main thread by MyBus. Redraws the counts, the like label and the content
     * from mItem, then fetches the like grid again.
     */
    public void onEventMainThread(PlazaItemLikeEvent e) {
        updateUI(mItem);
        updateLikeList();
    }

    /**
     * Handled the same way as a like, so the label and count are drawn again from mItem's current
     * state.
     */
    public void onEventMainThread(PlazaItemUnlikeEvent e) {
        updateUI(mItem);
        updateLikeList();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the soft keyboard for the comment box. Any exception, such as from a missing
        // activity or view, is only logged so that resuming goes on.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mView.findViewById(R.id.plaza_detail_txt_post_body).getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Same keyboard hiding as onResume, so the keyboard does not stay open after the user
        // leaves the screen.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mView.findViewById(R.id.plaza_detail_txt_post_body).getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty implementation of BaseFragment's update hook; this screen refreshes through loadData
     * and bus events instead.
     */
    @Override
    public void update() {
    }

    /**
     * Triggered by the end of the enter animation. A null item shows the failure alert. A null
     * user does nothing and leaves the loading view showing. Otherwise one request fetches the
     * item's latest state.
     */
    private void loadData() {
        if (mItem != null) {
            if (this.mMe != null) {
                showLoading(true);
                PlazaController.getItem(this.mMe.getId(), this.mItem, new ResponseCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        showLoading(false);
                        // mItem must be refreshed before the three calls below, because each of
                        // them reads from it: the content, the counts and the comment total used
                        // for paging.
                        mItem.update((JSONObject) data);
                        updateUI(mItem);
                        updateLikeList();
                        updateComment();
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
        } else {
            failed();

        }
    }

    /**
     * Fills the header, body, image, counts and action buttons from the item. Type "NOTICE" and
     * "SAY" are matched exactly and every other type is read as an article, so getData must return
     * the class that goes with the type or the cast throws. It runs again on every like or unlike
     * event, so it sets every visibility it depends on.
     */
    private void updateUI(Plaza.Item item) {
        // Update contents.
        String type = item.getDataType();
        String title = "";
        String body = "";
        String img_src = "";
        String img_thumb_src = "";
        String plaza_title = "";

        if (type.equals("NOTICE")) {
            Notice data = (Notice) item.getData();
            body = data.getBody();
            title = data.getTitle();
            img_src = data.getImgSrc();
            // Notices and articles can carry their own thumbnail URL; says never do, so their
            // thumbnail is always derived in setImageView.
            img_thumb_src = data.getThumbSrc();
            plaza_title = getString(R.string.txt_plaza_notice);
        } else if (type.equals("SAY")) {
            Say data = (Say) item.getData();
            body = data.getBody();
            img_src = data.getImgSrc();
            // A say has no title, so the title view is hidden below and setSayView hides it again.
            title = "";
            plaza_title = getString(R.string.txt_plaza_say);
        } else {// ARTICLE
            Plaza.Article data = (Plaza.Article) item.getData();
            body = data.getBody();
            title = data.getTitle();
            img_src = data.getImgSrc();
            img_thumb_src = data.getThumbSrc();
            plaza_title = getString(R.string.txt_plaza_topic);

            // Known plaza names are matched case-insensitively to localized labels. For example,
            // "News" becomes txt_plaza_news, while an unknown value such as "Weekly" is shown as
            // it is. An empty value keeps the topic label.
            String tmp = data.getPlazaTitle();
            if (tmp != null && !TextUtils.isEmpty(tmp)) {
                if (tmp.equalsIgnoreCase("topic")) {
                    plaza_title = getString(R.string.txt_plaza_topic);
                } else if (tmp.equalsIgnoreCase("news")) {
                    plaza_title = getString(R.string.txt_plaza_news);
                } else if (tmp.equalsIgnoreCase("people")) {
                    plaza_title = getString(R.string.txt_plaza_people);
                } else {
                    plaza_title = tmp;
                }
            }
        }

        // The say header is hidden and the title shown on each pass so that nothing from an
        // earlier render is left behind; the say branch below turns the header back on.
        mView.findViewById(R.id.plaza_detail_say_group).setVisibility(View.GONE);
        mView.findViewById(R.id.plaza_detail_title).setVisibility(View.VISIBLE);
        // The literal text "null" in any letter case counts as no title, just like null or an
        // empty string.
        if (title == null || TextUtils.isEmpty(title) || title.equalsIgnoreCase("null")) {
            mView.findViewById(R.id.plaza_detail_title).setVisibility(View.GONE);
        }

        ((TextView) mView.findViewById(R.id.plaza_detail_type)).setText(plaza_title);
        ((TextView) mView.findViewById(R.id.plaza_detail_title)).setText(title);
        ((TextView) mView.findViewById(R.id.plaza_detail_body)).setText(body);
        // Linkify runs after setText because it scans the text already in the view; only web URLs
        // become links.
        Linkify.addLinks((TextView) mView.findViewById(R.id.plaza_detail_body), Linkify.WEB_URLS);

        // Says use the square image inside the say group and get the author header. Every other
        // type uses the main image view.
        if (type.equals("SAY")) {
            setImageView(item, img_src, img_thumb_src,
                    (SquareImageView) mView.findViewById(R.id.plaza_detail_say_image));
            setSayView(item, mView);
        } else {
            setImageView(item, img_src, img_thumb_src,
                    (SquareImageView) mView.findViewById(R.id.plaza_detail_image));
        }
        ((TextView) mView.findViewById(R.id.plaza_detail_like_cnt)).setText("" + item.getCntLike());
        ((TextView) mView.findViewById(R.id.plaza_detail_comment_cnt)).setText("" + item.getCntComment());
        // Called on every render, so the click listener and the Like or Unlike label are replaced
        // each time the item changes.
        registerLikeHandler(item, (RelativeLayout) mView.findViewById(R.id.plaza_detail_btn_like));

        mView.findViewById(R.id.plaza_detail_btn_comment).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // The keyboard is forced visible only when the comment box actually takes
                        // focus.
                        if (mView.findViewById(R.id.plaza_detail_txt_post_body).requestFocus()) {
                            getActivity().getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }


                    }
                }
        );

    }


    /**
     * The label shows the liked state at render time, but the click reads item.isLiked() again so
     * the action matches the current state. A user who is not signed in gets the login dialog, and
     * a user without a profile picture is asked to add one. The click itself changes no view here;
     * the screen is redrawn in the PlazaItemLikeEvent and PlazaItemUnlikeEvent handlers.
     */
    private void registerLikeHandler(final Plaza.Item item, RelativeLayout btnLike) {


        if (item.isLiked()) {

            ((TextView) btnLike.findViewById(R.id.plaza_detail_btn_like_text)).setText(getString(R.string.action_unlike));
        } else {
            ((TextView) btnLike.findViewById(R.id.plaza_detail_btn_like_text)).setText(getString(R.string.action_like));
        }

        btnLike.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View view) {
                        if (Auth.isLogin()) {
                            String img_src = Auth.getUser().getImgSrc();
                            if (img_src == null || TextUtils.isEmpty(img_src)) {
                                String msg = getActivity().getResources().getString(R.string.msg_confirm_profile_portrait);
                                MDialog.confirm(getActivity(), msg, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((MainActivity) getActivity()).openMyProfileEditFragment();
                                    }
                                }, null);
                            } else {
                                if (item.isLiked()) {
                                    PlazaController.unlike(item);
                                } else {
                                    PlazaController.like(item);
                                }
                            }


                        } else {
                            MDialog.login(getActivity());
                        }
                    }
                }
        );
    }


    /**
     * An empty image URL hides the view and clears its drawable so it shows nothing old. Otherwise
     * the thumbnail is loaded into the view, and tapping it opens ImageViewActivity with the
     * full-size URL under the "image" extra.
     */
    private void setImageView(final Plaza.Item item, final String img_src, String img_thumb_src,
                              SquareImageView view) {
        if (img_src == null || TextUtils.isEmpty(img_src)) {
            view.setVisibility(View.GONE);
            view.setImageDrawable(null);
            view.setSquare(false);
        } else {
            view.setImageDrawable(null);

            view.setSquare(true);
            if (img_thumb_src == null || TextUtils.isEmpty(img_thumb_src)) {
                // Used whenever no thumbnail URL was given, which is always the case for says
                // because updateUI passes an empty thumbnail for them.
                img_thumb_src = ImageUtils.getPlazaThumbnail(img_src);
            }
            view.setSquare(false);
            view.setPlaza(true);
            // centerInside().fit() scales the image to the view's measured size without cropping
            // it.
            Picasso.with(getActivity()).load(img_thumb_src).centerInside().fit().into(view);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ImageViewActivity.class);
                            intent.putExtra("image", img_src);
                            startActivity(intent);
                        }
                    });
        }


    }

    /**
     * Shows the author header for a say: a rounded icon, the name, and the relative time with the
     * distance appended when a usable position is known. Tapping the icon or the name opens the
     * author's profile, but only for a signed-in user.
     */
    private void setSayView(final Plaza.Item item, View row) {
        row.findViewById(R.id.plaza_detail_say_group).setVisibility(View.VISIBLE);
        row.findViewById(R.id.plaza_detail_title).setVisibility(View.GONE);
        SquareImageView userIcon = (SquareImageView) row.findViewById(R.id.plaza_detail_usericon);
        userIcon.setCorner(true);

        TextView userName = (TextView) row.findViewById(R.id.plaza_detail_username);
        TextView timestamp = (TextView) row.findViewById(R.id.plaza_detail_timestamp);

        Say say = ((Say) item.getData());
        final int userId = say.getUserId();

        // A 5dp corner radius turned into pixels for the round-corner transformation.
        int margin = (int) DisplayUtil.DpToPixel(5);
        RoundCornersTransformation rct = new RoundCornersTransformation(margin);

        String user_thumb = ImageUtils.getProfileThumbnail(say.getUserIcon());
        Picasso.with(getActivity()).load(user_thumb).resize(100, 100).centerCrop().
                transform(rct).placeholder(R.drawable.user_placeholder).into(userIcon);
        userName.setText(say.getUserName());

        boolean show_distance = false;
        double latitude = 0.0;
        double longitude = 0.0;
        User u = Auth.getUser();

        // The signed-in user's stored coordinates come first; without a user, the device's last
        // known location is used.
        if (u != null) {
            latitude = u.getLatitude();
            longitude = u.getLongitude();
            show_distance = true;
        } else {
            Location l = LocationFinder.getLastLocation();
            if (l != null) {
                latitude = l.getLatitude();
                longitude = l.getLongitude();
                show_distance = true;
            }
        }

        // The distance is shown only when both latitude and longitude are above zero. For example,
        // 37.5/127.0 shows "time, distance", while 0/0 (nothing known) shows the time alone. Any
        // position with a negative latitude or longitude also shows the time alone.
        if ((latitude > 0.0) && (longitude > 0.0)) {
            show_distance = true;
        } else {
            show_distance = false;
        }

        String time = DateConverter.timestampToRelativeString(getActivity(), say.getCreatedAt());

        if (show_distance) {
            double d = LocationFinder.getDistance(latitude, longitude, say.getLatitude(), say.getLongitude());
            String distance = LocationFinder.getRelativeDistance(d);
            timestamp.setText(time + ", " + distance);
        } else {
            timestamp.setText(time);
        }

        // One listener is shared by the icon and the name; userId was captured above so the click
        // does not read the say again.
        View.OnClickListener open_profile = new View.OnClickListener() {


            public void onClick(View v) {

                if (Auth.isLogin()) {
                    ((MainActivity) getActivity()).openProfileFragment(userId);

                } else {
                    MDialog.login(getActivity());
                }
            }
        };

        userIcon.setOnClickListener(open_profile);
        userName.setOnClickListener(open_profile);

    }

    /**
     * Fetches the likers for mItem and rebuilds the grid. Failures and errors are ignored, and the
     * grid keeps whatever it showed before.
     */
    protected void updateLikeList() {
        PlazaController.getLikeList(mItem, true, new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                // update changes the adapter's list, and notifyDataSetChanged makes the grid draw
                // it again.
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
     * Checks run in a fixed order. First, mMe must have a profile picture, or the user is asked to
     * add one. Next, the trimmed body must not be empty and must be at most 500 characters: for
     * example, 501 characters gets error_comment_too_long, while 500 is posted. Only then does the
     * post run on a background task, with the progress dialog shown.
     */
    protected void attemptPostComment() {

        String commentBody = mPlazaComment.getText().toString().trim();
        TextView cnt_comment = (TextView) mView.findViewById(R.id.plaza_detail_comment_cnt);


        String img_src = mMe.getImgSrc();
        if (img_src == null || TextUtils.isEmpty(img_src)) {
            String msg = getString(R.string.msg_confirm_profile_portrait);
            MDialog.confirm(getActivity(), msg, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).openMyProfileEditFragment();
                }
            }, null);
        } else {


            if (TextUtils.isEmpty(commentBody)) {
                String msg = getString(R.string.error_comment_body_required);
                MDialog.alert(getActivity(), msg);
            } else if (commentBody.length() > 500) {
                String msg = getString(R.string.error_comment_too_long);
                MDialog.alert(getActivity(), msg);
            } else {
                if (commentBody.length() > 0) {
                    new AsyncTask<String, Integer, Boolean>() {

                        private User mMe;
                        private JSONObject mCommentResult;

                        protected void onPreExecute() {
                            showProgress(true);
                            super.onPreExecute();
                        }

                        protected Boolean doInBackground(String... params) {
                            // This field hides the outer mMe, so the request uses the user from
                            // Auth at posting time.
                            mMe = Auth.getUser();
                            // postComment runs on the background thread and returns the new
                            // comment's JSON, or null, which makes the result false.
                            mCommentResult = PlazaController.postComment(mItem, mMe.getId(), commentBody);
                            return mCommentResult != null;
                        }

                        protected void onProgressUpdate(Integer... progress) {
                        }

                        protected void onPostExecute(Boolean result) {
                            // The code we want to run in the UI thread
                            if (result) {
                                try {
                                    showProgress(false);
                                    // Clearing the box also disables the post button through the
                                    // text watcher.
                                    mPlazaComment.setText("");

                                    // The new comment is appended to the view, so it appears at the
                                    // bottom, and goes to the front of mComments, which is newest
                                    // first; updateComment reads its last_id from the oldest entry.
                                    PlazaComment tmp = new PlazaComment(mCommentResult);
                                    mComments.add(0, tmp);
                                    appendComment(tmp);

                                    // The new count is the displayed number plus one; for example,
                                    // "7" becomes 8. It is then written back to mItem and
                                    // broadcast. If parsing throws, the catch only logs it and the
                                    // finally block still dismisses the dialog.
                                    int c = Integer.parseInt(cnt_comment.getText().toString()) + 1;
                                    cnt_comment.setText("" + c);
                                    mItem.setCntComment(c);
                                    // Lets other screens that show this item pick up the new
                                    // comment count.
                                    MyBus.post(new PlazaItemCommentPostedEvent(mItem));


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
                            // A cancelled task still dismisses the dialog.
                            super.onCancelled();
                            showProgress(false);
                        }
                    }.execute();

                }
            }


        }
    }

    /**
     * Loads comments older than those already held. mIsUpdatingComment stops a second request from
     * starting while one is in flight, and every callback path clears it again. last_id is 0 when
     * nothing has been loaded yet; otherwise it is the id of the last entry in mComments, which is
     * the oldest comment held.
     */
    private void updateComment() {
        if (!this.mIsUpdatingComment) {
            this.mIsUpdatingComment = true;

            int last_index = this.mComments.size() - 1;
            int last_id = 0;

            if (this.mComments.size() > 0) {
                last_id = this.mComments.get(last_index).getId();
            }

            showCommentLoading(true);

            // mIsUpdatingComment was set above and is cleared on every callback path below;
            // showCommentLoading(false) runs with it each time.
            PlazaController.loadComment(mItem.getId(), last_id, new ResponseCallback() {
                @Override
                public void onSuccess(Object data) {
                    JSONArray list = (JSONArray) data;
                    if (list != null) {
                        int length = list.length();
                        if (length > 0) {
                            ArrayList<PlazaComment> tmp_list = new ArrayList<PlazaComment>();
                            for (int i = 0; i < length; i++) {
                                JSONObject obj = null;
                                try {
                                    obj = (JSONObject) list.get(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (obj != null) {
                                    PlazaComment tmp_comment = new PlazaComment(obj);
                                    tmp_list.add(tmp_comment);
                                    // Each comment is put at the top of the view in the order it
                                    // arrives, so the page ends up reversed on screen: a page [c9,
                                    // c8, c7] shows c7, c8, c9 from the top, above the rows
                                    // already there.
                                    prependComment(tmp_comment);
                                }
                            }
                            if (tmp_list.size() > 0) {
                                // Added at the end so that the last entry stays the oldest
                                // comment, which the next call uses as last_id.
                                mComments.addAll(tmp_list);
                            }

                            // The button shows only while fewer comments are held than the item's
                            // total; for example, 20 held out of 25 shows it and 25 out of 25
                            // hides it. An empty or null page leaves it hidden, because
                            // showCommentLoading(true) hid it.
                            if (mComments.size() == mItem.getCntComment()) {
                                mCommentLoadBtn.setVisibility(View.GONE);
                            } else {
                                mCommentLoadBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    }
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
     * Makes the list visible, then adds the row at index 0. A null row, returned when the fragment
     * has no activity, is skipped.
     */
    protected void prependComment(final PlazaComment tmp_comment) {
        mCommentList.setVisibility(View.VISIBLE);
        LinearLayout ll = (LinearLayout) mView.findViewById(R.id.plaza_detail_comments);
        View v = makeCommentView(tmp_comment);
        if (v != null && ll != null) {
            ll.addView(v, 0);
        }
    }

    /**
     * Adds the row at the bottom and scrolls to the end of the page.
     */
    protected void appendComment(final PlazaComment tmp_comment) {
        mCommentList.setVisibility(View.VISIBLE);
        LinearLayout ll = (LinearLayout) mView.findViewById(R.id.plaza_detail_comments);
        View v = makeCommentView(tmp_comment);
        if (v != null && ll != null) {
            ll.addView(v);
        }
        final ScrollView scrollview = ((ScrollView) mView.findViewById(R.id.plaza_detail_scroll));
        // The scroll is posted so it runs after the new row has been laid out; run at once, it
        // would stop short of the new bottom.
        scrollview.post(new Runnable() {
            @Override
            public void run() {
                scrollview.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Builds one comment row and returns null when the fragment has no activity. The row is tagged
     * "comment_<id>", for example "comment_42", so that the delete callback can find it later with
     * findViewWithTag. Tapping the icon or the name opens the commenter's profile. The menu button
     * offers Delete and Cancel on the user's own comments, and Report and Cancel on other
     * people's.
     */
    private View makeCommentView(final PlazaComment tmp_comment) {
        final LinearLayout ll = (LinearLayout) mView.findViewById(R.id.plaza_detail_comments);
        final int m_current_user_id = mMe.getId();
        final int cmt_id = tmp_comment.getId();
        final int user_id = tmp_comment.getUserId();
        final String body = tmp_comment.getBody();
        final String user_icon = tmp_comment.getUserIcon();
        String user_nickname = tmp_comment.getUserName();
        String timestamp = DateConverter.timestampToRelativeString(getActivity(), tmp_comment.getCreatedAt());


        View row = null;
        Activity activity = getActivity();
        if (activity != null) {
            // Inflated against the comment list so the row gets its layout parameters, but not
            // attached; the prepend or append caller adds it.
            row = ((LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.say_detail_comment_list_item, ll, false);

            final String tag = "comment_" + cmt_id;
            row.setTag(tag);

            Object t = row.getTag();
            SquareImageView userIcon = (SquareImageView) row.findViewById(R.id.say_detail_comment_list_usericon);
            userIcon.setCorner(true);
            TextView commentBody = (TextView) row.findViewById(R.id.say_detail_comment_list_body);
            TextView userNick = (TextView) row.findViewById(R.id.say_detail_comment_list_username);
            TextView commentTime = (TextView) row.findViewById(R.id.say_detail_comment_list_timestamp);


            int margin = (int) DisplayUtil.DpToPixel(5);
            RoundCornersTransformation rct = new RoundCornersTransformation(margin);

            String img_thumb = ImageUtils.getProfileThumbnail(user_icon);
            // Same 100x100 centre-cropped, rounded avatar as the say header, with a placeholder
            // shown while it loads.
            Picasso.with(getActivity()).load(img_thumb).resize(100, 100).centerCrop().
                    transform(rct).placeholder(R.drawable.user_placeholder).into(userIcon);
            userNick.setText(user_nickname);
            commentTime.setText(timestamp);

            commentBody.setText(body);

            View.OnClickListener onclick = new View.OnClickListener() {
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

            row.findViewById(R.id.say_detail_comment_btn_report).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (Auth.isLogin()) {
                                String[] items = null;
                                final User user = Auth.getUser();

                                // Ownership is checked against the user signed in when the menu is
                                // opened, which decides what the first menu entry means.
                                if (user_id == user.getId()) {
                                    items = new String[]{getString(R.string.action_delete), getString(R.string.action_cancel)};
                                } else {
                                    items = new String[]{getString(R.string.action_report), getString(R.string.action_cancel)};
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which 0 is always the first entry, so the same index
                                        // means Delete on the user's own comment and Report on
                                        // anyone else's. Cancel, at index 1, only dismisses the
                                        // dialog.
                                        if ((which == 0) && (user_id == user.getId())) { // User's own comment
                                            PlazaController.deleteComment(getActivity(), mItem, cmt_id, new ResponseCallback() {
                                                @Override
                                                public void onSuccess(Object data) {
                                                    // On success the row slides out. When the animation
                                                    // ends, the displayed count drops by one and the row
                                                    // is removed.
                                                    Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
                                                    slideOut.setAnimationListener(new Animation.AnimationListener() {
                                                        @Override
                                                        public void onAnimationStart(Animation animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                            TextView cmtCount = (TextView) mView.findViewById(R.id.plaza_detail_comment_cnt);
                                                            int cnt_comment = Integer.parseInt(cmtCount.getText().toString()) - 1;
                                                            cmtCount.setText("" + cnt_comment);
                                                            // The removal is posted to the list instead of being
                                                            // done inside the animation callback, so the view is
                                                            // taken out after the callback has returned.
                                                            ll.post(new Runnable() {
                                                                public void run() {
                                                                    ll.removeView(mView.findViewWithTag(tag));
                                                                }

                                                            });
                                                        }
                                                    });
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
                                        } else if (which == 0) { // Report

                                            // The report names the comment by type "PLAZA_COMMENT"
                                            // and its id, the reporting user's id, and a fixed
                                            // reason text.
                                            Report report = new Report();
                                            report.setTarget("PLAZA_COMMENT");
                                            report.setTargetId(cmt_id);
                                            report.setUserId(user.getId());
                                            report.setReason("댓글 신고");

                                            ReportController.report(getActivity(), report);
                                        }
                                        // Runs for every choice, including Cancel, so the menu
                                        // always closes.
                                        dialog.dismiss();
                                    }
                                });

                                builder.show();
                            } else {
                                MDialog.login(getActivity());
                            }

                        }
                    }
            );

        }
        return row;
    }

    /**
     * Hides the view and removes it from layout; GridAdapter uses it for the like grid.
     */
    private void hideView(View v) {
        v.setVisibility(View.GONE);
    }

    private void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the transition animation the framework asks for and sets its duration to zero when
     * animations are turned off, so the end listener still fires right away. If loading throws,
     * the superclass animation is used instead.
     */
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation animation = null;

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
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only the entering transition starts a load; the exit transition does not.
                    if (enter) {
                        loadData();
                    }

                }
            });
        } catch (Exception e) {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return animation;
    }

    /**
     * Adapter for the like grid. Each cell is one liker's avatar, and an entry with id 0 is a
     * trailing chevron cell that opens the full like list. Clicking a cell with a positive id
     * opens that user's profile; any other id opens the like list for mItem.
     */
    private class GridAdapter extends BaseAdapter {
        private static final String TAG = "GridAdapter";
        private Context mContext;
        private List<User> mList = new ArrayList<User>();

        public GridAdapter(Context c) {
            mContext = c;
        }

        /**
         * A non-empty array rebuilds the list and adds the id-0 "more" entry at the end; for
         * example, 3 likers give 4 cells. Entries that getJSONObject cannot read are skipped. A
         * null or empty array clears the list and hides the grid.
         */
        public void update(JSONArray mTopicList) {
            if (mTopicList != null && mTopicList.length() != 0) {
                mList.clear();
                showView(mGridLikeList);
                int length = mTopicList.length();
                for (int i = 0; i < length; i++) {
                    User tmp;
                    try {
                        tmp = new User(mTopicList.getJSONObject(i));
                        mList.add(tmp);
                    } catch (JSONException e) {
                    }
                }

                // add "more" button (view more button)
                User tmp = new User();
                tmp.setId(0);
                mList.add(tmp);
            } else {
                mList.clear();
                hideView(mGridLikeList);
            }
        }

        /**
         * A non-empty list becomes the backing list itself, with no "more" entry added. A null or
         * empty list clears the current list and hides the grid.
         */
        public void update(List<User> mTopicList) {
            if (mTopicList != null && mTopicList.size() != 0) {
                mList = mTopicList;
                showView(mGridLikeList);
            } else {
                mList.clear();
                hideView(mGridLikeList);
            }
        }

        public int getCount() {
            return (mList != null) ? mList.size() : 0;
        }

        public Object getItem(int position) {
            return (mList != null) ? mList.get(position) : null;
        }

        /**
         * Every position reports id 0; cells are told apart by the User at each position.
         */
        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as it is. A new view gets the photo border and rounded
            // corners once, when it is created.
            SquareImageView row = (SquareImageView) convertView;

            if (row == null) {
                row = new SquareImageView(getActivity());

                row.setBackgroundResource(R.drawable.border_photo);
                row.setCorner(true);
            }

            final User user = (User) getItem(position);
            // An entry with a negative id hides the whole grid.
            if (user.getId() < 0) {
                hideView(mGridLikeList);
            } else if (user.getId() == 0) {
                showView(mGridLikeList);
                row.setBackgroundResource(R.color.transparent);
                // Any pending load for this recycled view is cancelled so that an image requested
                // for its earlier position cannot arrive later and replace this one.
                Picasso.with(getActivity()).cancelRequest(row);
                Picasso.with(getActivity()).load(R.drawable.btn_chevron_right_n).fit().into(row);
            } else {
                showView(mGridLikeList);
                int margin = (int) DisplayUtil.DpToPixel(5);
                RoundCornersTransformation rct = new RoundCornersTransformation(margin);

                String img_src = user.getImgSrc();

                Picasso.with(getActivity()).cancelRequest(row);
                // Users without a picture get the placeholder, drawn with the same size and
                // corners as a real avatar.
                if (img_src == null || TextUtils.isEmpty(img_src)) {
                    Picasso.with(getActivity()).load(R.drawable.user_placeholder).
                            resize(100, 100).centerCrop().
                            transform(rct).into(row);
                } else {
                    String img_thumb = ImageUtils.getProfileThumbnail(img_src);
                    Picasso.with(getActivity()).load(img_thumb).resize(100, 100).centerCrop().
                            transform(rct).placeholder(R.drawable.user_placeholder).into(row);
                }

            }


            // A new listener is set each time the view is bound, so a recycled cell always acts on
            // the user now at its position.
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (user.getId() > 0) {
                        ((MainActivity) getActivity()).openProfileFragment(user.getId());
                    } else {
                        ((MainActivity) getActivity()).openPlazaLikeListFragment(mItem);
                    }
                }
            });
            return row;
        }


    }

}

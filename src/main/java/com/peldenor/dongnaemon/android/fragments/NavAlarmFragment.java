/*
 * Shows the logged-in user's alarm list under a top bar of navigation buttons. The view starts
 * with the list hidden behind a loading view. When the enter animation ends, or when update is
 * called, reloadList fetches alarms for mMe's id through AlarmController on a background thread,
 * fills a reused AlarmListAdapter and reveals the list. The bar's message, bell and user buttons
 * ask for login first when no one is logged in, and otherwise route through MainActivity or close
 * this screen.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.controller.AlarmController;
import com.peldenor.dongnaemon.android.model.Alarm;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.FragmentUtils;
import com.peldenor.util.dialog.MDialog;

import java.util.List;

public class NavAlarmFragment extends BaseFragment {
    private final static String TAG = "NavAlarmFragment";
    /**
     * Holds the instance handed out by getInstance; newInstance builds a separate fragment and
     * leaves this field alone.
     */
    private static NavAlarmFragment mFragment = null;

    private View mView;

    private List<Alarm> mTopicList;
    /**
     * Only read by failed, which adds it to the error text.
     */
    private int mId;

    private View mContent;
    /**
     * Created on the first finished load and reused after that; each reload passes the new list to
     * it through update.
     */
    protected AlarmListAdapter mFa = null;

    /**
     * Set in onCreateView only when someone is logged in; reloadList calls getId on it, so loading
     * needs it to be non-null.
     */
    private User mMe;

    public static NavAlarmFragment newInstance() {
        NavAlarmFragment fragment = new NavAlarmFragment();
        return fragment;
    }

    public static Fragment getInstance() {
        if( mFragment == null ) mFragment = new NavAlarmFragment();
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_nav_alarm, container, false);

        if( Auth.isLogin() ) {
            mMe = Auth.getUser();
        }

        // Each button gets its own ButtonListener instance, and every instance dispatches on the
        // tapped view's id.
        mView.findViewById(R.id.btn_main_menu).setOnClickListener(new ButtonListener());
        mView.findViewById(R.id.btn_main_message).setOnClickListener(new ButtonListener());
        mView.findViewById(R.id.btn_main_user).setOnClickListener(new ButtonListener());
        mView.findViewById(R.id.btn_main_bell).setOnClickListener(new ButtonListener());

        // The list stays hidden until a reload finishes or is cancelled.
        showLoading(true);

        return mView;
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
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Swaps between the alarm list and the loading view; it reads mView, so it is only valid once
     * onCreateView has run.
     */
    public void showLoading(boolean show) {
        if( show ) {
            mView.findViewById(R.id.alarms).setVisibility(View.GONE);
            mView.findViewById(R.id.alarm_loading).setVisibility(View.VISIBLE);
        }
        else {
            mView.findViewById(R.id.alarms).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.alarm_loading).setVisibility(View.GONE);
        }
    }

    public void reloadList() {

        // Captured as final so onPostExecute can attach the adapter to the same list view found
        // here.
        final ListView listView = (ListView) mView.findViewById(R.id.alarms);
        AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading(true);
            }

            @Override
            protected Boolean doInBackground(String... params) {

                // Runs off the main thread and writes mTopicList, which onPostExecute then reads
                // on the UI thread. The task always reports true, so there is no failure branch
                // after it.
                mTopicList = AlarmController.list(mMe.getId());

                return true;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
            }


            @Override
            protected void onPostExecute(Boolean result) {
                // The adapter is created once and then refreshed with the new list; setAdapter is
                // still called on every reload.
                if ( mFa == null ) mFa = new AlarmListAdapter(getActivity());
                mFa.update(mTopicList);
                listView.setAdapter(mFa);
                showLoading(false);
            }
            @Override
            protected void onCancelled() {
                // A cancelled load reveals the list area without new data.
                showLoading(false);
                super.onCancelled();
            }

        };
        // From Honeycomb on, the thread pool lets this load run alongside other AsyncTasks instead
        // of waiting in the default serial queue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            task.execute();
        }
    }

    @Override
    public void update() {
        reloadList();
    }

    /**
     * Appends mId to the error text; dismissing the alert calls finish to leave the screen.
     */
    public void failed() {
        String msg = getString(R.string.error_loading_content);
        MDialog.alert(getActivity(), msg + " (id:"+ mId + ")", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Only the menu toggle works without login; each other button opens a login dialog for a
     * logged-out user.
     */
    public class ButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch( v.getId() ) {
                case R.id.btn_main_menu:
                    ((MainActivity)getActivity()).toggleMenu();
                    break;
                case R.id.btn_main_message:
                    if( Auth.isLogin() )
                        ((MainActivity)getActivity()).openNavMessageFragment();
                    else MDialog.login(mView.getContext());
                    break;
                // The bell leads to this screen, so for a logged-in user it closes this screen
                // instead of opening another one.
                case R.id.btn_main_bell:
                    if( Auth.isLogin() )
                        finish();
                    else MDialog.login(mView.getContext());
                    break;
                case R.id.btn_main_user:
                    if( Auth.isLogin() )
                        ((MainActivity)getActivity()).openNavUserFragment();
                    else MDialog.login(mView.getContext());
                    break;
                // Ids other than the four listed only raise a login prompt when no one is logged
                // in.
                default:
                    if( Auth.isLogin() )
                        break;
                    else MDialog.login(mView.getContext());
                    break;
            }
        }
    }

    /**
     * Loads the list when the enter animation ends; with animations disabled the duration is set
     * to 0, so the load starts right away through onAnimationEnd.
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
                        reloadList();
                    }
                }
            } );
        }
        catch( Exception e ) {
            // If the animation cannot be loaded, the default is returned and no reload starts from
            // here, so the list waits for the next update call.
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }
}

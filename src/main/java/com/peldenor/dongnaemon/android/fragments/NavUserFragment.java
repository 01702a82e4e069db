/*
 * Shows the current user's list of alarms under the same four-button navigation header. It fetches
 * only when an entering transition animation ends, or at once when no animation resource could be
 * loaded. reloadList asks AlarmController for the alarms of the logged-in user's id, parses the
 * JSON reply into Alarm objects and passes them to the list adapter. The mIsLoading flag blocks
 * overlapping requests; each of the three response callbacks clears it and hides the spinner.
 * showLoading and updateListview dereference mView, so they need onCreateView to have run.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.controller.AlarmController;
import com.peldenor.dongnaemon.android.model.Alarm;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.FragmentUtils;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.volley.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NavUserFragment extends BaseFragment {
    private static final String TAG = "NavUserFragment";


    /**
     * Builds a new instance on every call, unlike getInstance.
     */
    public static NavUserFragment newInstance() {
        NavUserFragment fragment = new NavUserFragment();
        return fragment;
    }

    public NavUserFragment() {
        // Required empty public constructor
    }

    /**
     * Static, so the one shared instance from getInstance is held for the life of the process.
     */
    private static NavUserFragment mFragment = null;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static Fragment getInstance() {
        if (mFragment == null) {
            mFragment = new NavUserFragment();
        }
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    private View mView;
    private AlarmListAdapter mListAdapter;
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        mView = inflater.inflate(R.layout.fragment_nav_user, container, false);

        // header
        mView.findViewById(R.id.btn_main_menu).setOnClickListener(new ButtonListener());
        mView.findViewById(R.id.btn_main_message).setOnClickListener(new ButtonListener());
        mView.findViewById(R.id.btn_main_user).setOnClickListener(new ButtonListener());
        mView.findViewById(R.id.btn_main_bell).setOnClickListener(new ButtonListener());

        // The content stays hidden until a request ends in one of the callbacks in reloadList.
        showLoading(true);

        // The list view keeps this adapter; reloadList later gets the same object back through
        // getAdapter.
        mListAdapter = new AlarmListAdapter( getActivity() );
        mListView = (ListView) mView.findViewById(R.id.nav_user_list);
        mListView.setAdapter( mListAdapter );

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
     * Shows exactly one of the content and the spinner, and needs mView to be non-null.
     */
    public void showLoading( boolean show ){
        if( show ){
            mView.findViewById(R.id.nav_user_content).setVisibility( View.GONE );
            mView.findViewById(R.id.nav_user_loading).setVisibility( View.VISIBLE );
        } else {
            mView.findViewById(R.id.nav_user_content).setVisibility( View.VISIBLE );
            mView.findViewById(R.id.nav_user_loading).setVisibility( View.GONE );
        }
    }

    /**
     * True from the moment a request is sent until one of its callbacks runs. While it is true,
     * reloadList does nothing.
     */
    private boolean mIsLoading = false;

    public void reloadList() {

        if (mView != null) {

            // The checks below return before showLoading(true) is called again, so a skipped
            // reload leaves the view in whatever state it had. On the first entry, that is the
            // loading state set in onCreateView.
            User user = Auth.getUser();
            if( mIsLoading || user == null ){
                return;
            }
            int user_id = user.getId();
            // Ids of 0 or below count as no usable user, and no request is sent.
            if( user_id <= 0 ){
                return;
            }

            // Set before the request is sent, so a second enter while it is pending is ignored.
            mIsLoading = true;

            showLoading(true);

            AlarmController.list(user_id, "USER", new ResponseCallback() {

                @Override
                public void onSuccess(Object data) {
                    // A null reply skips the adapter update but still clears the spinner and the
                    // flag below.
                    if (data != null) {

                        List<Alarm> alarmList = new ArrayList<Alarm>();
                        int length = ((JSONArray) data).length();
                        for (int i = 0; i < length; i++) {
                            // An entry that fails to parse is skipped, and the rest are kept. For
                            // example, a reply of 3 entries where the second throws gives the
                            // adapter a list of 2.
                            try {
                                alarmList.add(new Alarm(((JSONArray) data).getJSONObject(i)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        AlarmListAdapter listAdapter = ((AlarmListAdapter)mListView.getAdapter());
                        listAdapter.update( alarmList);

                    }

                    // Every callback ends with these two steps. If none of the callbacks ran,
                    // mIsLoading would stay true and block every later reload.
                    showLoading(false);
                    mIsLoading = false;
                }

                @Override
                public void onFail(String msg, int errorCode) {
                    showLoading(false);
                    mIsLoading = false;
                }

                @Override
                public void onError(VolleyError error) {
                    showLoading(false);
                    mIsLoading = false;
                }
            });
        }


    }

    /**
     * Does nothing. This screen reloads only when it enters, as its animation ends.
     */
    @Override
    public void update() {

    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation anim;
        try {
            // Throws when nextAnim names no animation resource, for example 0. That case falls
            // back to the default animation with no listener and reloads an entering list at once.
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            // With animations turned off, the duration becomes 0, so onAnimationEnd fires at once
            // and the reload still happens.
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
                    // The exit animation also ends here; checking enter keeps a leaving screen
                    // from starting a request.
                    if( enter ){
                        reloadList();
                    }
                }
            });
        } catch (Exception e) {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
            if( enter ){
                reloadList();
            }
        }
        return anim;
    }


    public class ButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            int id = v.getId();
            switch (id) {
                // Opening the menu needs no login, unlike the other buttons.
                case R.id.btn_main_menu:
                    ((MainActivity) getActivity()).toggleMenu();
                    break;
                case R.id.btn_main_message:
                    if( Auth.isLogin() ) {
                        ((MainActivity) getActivity()).openNavMessageFragment();
                    } else {
                        MDialog.login(mView.getContext());
                    }
                    break;
                case R.id.btn_main_bell:
                    if( Auth.isLogin() ) {
                        ((MainActivity) getActivity()).openNavAlarmFragment();
                    } else {
                        MDialog.login(mView.getContext());
                    }
                    break;
                // This is the button for the screen already shown, so it closes the screen through
                // finish().
                case R.id.btn_main_user:
                    if( Auth.isLogin() ) {
                        finish();
                    } else {
                        MDialog.login(mView.getContext());
                    }
                    break;

                // Catches ids without a case. A logged-in user gets no action, and anyone else
                // gets the login dialog.
                default:
                    if( Auth.isLogin() ) {
                    } else {
                        MDialog.login(mView.getContext());
                    }
                    break;
            }
        }
    }

    /**
     * Redraws the list from the adapter's current data without fetching anything. It finds the
     * ListView again instead of using mListView, but both refer to the same view.
     */
    public void updateListview(){
        ListView listView = (ListView) mView.findViewById(R.id.nav_user_list);
        AlarmListAdapter adapter = (AlarmListAdapter)listView.getAdapter();

        adapter.notifyDataSetChanged();

    }

}

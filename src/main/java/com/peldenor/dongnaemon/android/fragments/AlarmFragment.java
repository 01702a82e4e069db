/*
 * Shows the logged-in user's alarm list. onCreateView inflates the layout, caches the user from
 * Auth and calls reloadList. That method runs an AsyncTask: it shows the loading view, fetches the
 * list with AlarmController.list off the main thread, then passes the result to an adapter and
 * attaches it to the ListView. The adapter is created once and reused on later reloads, and
 * update() repeats the same load. newInstance makes a new fragment on each call, while getInstance
 * hands out one instance kept in a static field.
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
import android.widget.ListView;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.AlarmController;
import com.peldenor.dongnaemon.android.model.Alarm;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.dialog.MDialog;

import java.util.List;

public class AlarmFragment extends BaseFragment {

    static private final String TAG = "FollowListFragment";

    private static final String ARG_TYPE = "type";
    private static final String ARG_USER_ID = "user_id";
    /**
     * Only appears in the error text built by failed.
     */
    private int mId;

    private View mView;
    private User mMe;
    /**
     * Written on the background thread in doInBackground and read in onPostExecute, which runs
     * after it on the main thread.
     */
    private List<Alarm> mTopicList;

    /**
     * Created on the first finished load and kept, so later reloads refill the same adapter.
     */
    protected AlarmListAdapter mFa = null;

    private static AlarmFragment mFragment = null;

    public static AlarmFragment newInstance() {
        AlarmFragment fragment = new AlarmFragment();

        return fragment;
    }

    /**
     * Lazily creates the shared instance on the first call and returns that same object
     * afterwards.
     */
    public static Fragment getInstance() {
        if(mFragment == null) {
            mFragment = new AlarmFragment();
        }
        return mFragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_nav_alarm, container, false);
        // mMe stays null when nobody is logged in, yet doInBackground reads mMe.getId(). So
        // loading the list requires a logged-in user.
        if (Auth.isLogin()) {
            mMe = Auth.getUser();
        }
        reloadList();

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

    /** (non-Javadoc)
     * @see BaseFragment#onActivityCreated(Bundle savedInstanceState)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Swaps between the list and the loading view so that only one of them is visible.
     */
    public void showLoading(boolean flag) {
        if (flag) {
            mView.findViewById(R.id.alarms).setVisibility(View.GONE);
            mView.findViewById(R.id.alarm_loading).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.alarms).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.alarm_loading).setVisibility(View.GONE);
        }

    }

    public void reloadList() {
        // Looked up before the task starts and captured as final so that onPostExecute can set its
        // adapter.
        final ListView listView = (ListView) mView.findViewById(R.id.alarms);
        AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading(true);
            }

            @Override
            protected Boolean doInBackground(String... args) {
                // The network fetch runs here, off the main thread. The result is only shown in
                // onPostExecute.
                mTopicList = AlarmController.list(mMe.getId());
                return true;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // this method is executed in UI thread
                // you can update progress bar or text view here
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (mFa == null) {
                    mFa = new AlarmListAdapter(mView.getContext());
                }

                // A null or empty result becomes a single placeholder row inside the adapter.
                mFa.update(mTopicList);
                listView.setAdapter(mFa);
                showLoading(false);
            }

            @Override
            protected void onCancelled() {
                showLoading(false);
                super.onCancelled();
            }
        };

        // From Honeycomb on, plain execute() runs tasks one after another, so the thread pool lets
        // this load run without waiting behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    @Override
    public void update() {
        reloadList();
    }

    /**
     * Shows a loading error that includes mId, and finishes the fragment once the dialog is
     * dismissed.
     */
    public void failed() {
        String msg = getString(R.string.error_loading_content);
        MDialog.alert(getActivity(), msg + " (id:" + mId + ")",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
    }
}

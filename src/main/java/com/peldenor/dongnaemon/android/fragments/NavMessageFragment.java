/*
 * Shows a list of chat rooms in a fragment whose header has four navigation buttons. The view
 * opens in its loading state. Only reloadList fills the list: it fetches the rows from
 * MessageController on a background thread and hands them to the adapter on the UI thread. It runs
 * when an entering transition animation ends or when update() is called. While the fragment is
 * created, it also removes the row for a chat room that was exited, which it learns of through
 * onEventMainThread.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.Activity;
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
import com.peldenor.dongnaemon.android.controller.MessageController;
import com.peldenor.dongnaemon.android.event.ExitChatRoomEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.util.FragmentUtils;
import com.peldenor.util.Logger;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;

import org.json.JSONArray;

public class NavMessageFragment extends BaseFragment {
    private static final String TAG = "NavMessageListFragment";


    /**
     * Builds a new instance on every call, unlike getInstance.
     */
    public static NavMessageFragment newInstance() {
        NavMessageFragment fragment = new NavMessageFragment();
        return fragment;
    }

    public NavMessageFragment() {
        // Required empty public constructor
    }

    /**
     * Static, so the one shared instance from getInstance is held for the life of the process.
     */
    private static NavMessageFragment mFragment = null;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static Fragment getInstance() {
        if (mFragment == null) {
            mFragment = new NavMessageFragment();
        }
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        // Undone by the unregister in onDestroy; between the two, this fragment is registered for
        // onEventMainThread.
        MyBus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyBus.unregister(this);
    }

    private View mView;
    private ListView listView;
    private MessageListAdapter messageListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        mView = inflater.inflate(R.layout.fragment_nav_message_list, container, false);

        // Each button gets its own listener, and each listener picks its action by view id.
        mView.findViewById(R.id.btn_main_menu).setOnClickListener(new ButtonListener());
        mView.findViewById(R.id.btn_main_message).setOnClickListener(new ButtonListener());
        mView.findViewById(R.id.btn_main_user).setOnClickListener(new ButtonListener());
        mView.findViewById(R.id.btn_main_bell).setOnClickListener(new ButtonListener());

        listView = (ListView)mView.findViewById(R.id.list_messages);
        messageListAdapter = new MessageListAdapter(mView.getContext());
        listView.setAdapter(messageListAdapter);

        // The list stays hidden until a reload finishes in onPostExecute or is cancelled.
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
     * Shows exactly one of the list and the spinner. It dereferences mView, so it must not run
     * before onCreateView.
     */
    public void showLoading( boolean show ){
        if( show ){
            mView.findViewById(R.id.list_messages).setVisibility( View.GONE );
            mView.findViewById(R.id.message_list_loading).setVisibility( View.VISIBLE );
        } else {
            mView.findViewById(R.id.list_messages).setVisibility( View.VISIBLE );
            mView.findViewById(R.id.message_list_loading).setVisibility( View.GONE );
        }
    }

    public void reloadList() {

        // reloadList can be reached through update() before onCreateView, when the view and
        // adapter do not exist yet; in that case nothing happens.
        if (mView != null) {

            AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {

                // Written in doInBackground and read in onPostExecute; AsyncTask makes the
                // background write visible to the UI-thread read.
                JSONArray mLobbyList = null;

                @Override
                protected void onPreExecute() {
                    showLoading(true);
                    super.onPreExecute();
                }

                @Override
                protected Boolean doInBackground(String... params) {

                    mLobbyList = MessageController.updateList();

                    return true;
                }

                @Override
                protected void onProgressUpdate(Integer... progress) {

                }

                @Override
                protected void onPostExecute(Boolean result) {

                    // Runs on the UI thread, so the adapter and the views are touched only here
                    // and not in doInBackground.
                    messageListAdapter.update( mLobbyList );
                    messageListAdapter.notifyDataSetChanged();

                    showLoading(false);
                }

                @Override
                protected void onCancelled() {
                    // Brings the list back even though no new data arrived, so a cancelled task
                    // does not leave the spinner showing.
                    showLoading(false);
                    super.onCancelled();
                }
            };

            // executeOnExecutor exists only from API 11, where plain execute() runs tasks one
            // after another. The pool lets this fetch run beside other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    @Override
    public void update() {
        reloadList();
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation anim;
        try {
            // Throws when nextAnim names no animation resource, for example 0. The catch then
            // returns the default animation with no listener, so an entering transition does not
            // trigger a reload here.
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
                    // from starting a fetch.
                    if( enter ){
                        reloadList();
                    }
                }
            });
        } catch (Exception e) {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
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
                // This is the button for the screen already shown, so it closes the screen through
                // finish().
                case R.id.btn_main_message:
                    if( Auth.isLogin() ) {
                        finish();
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
                case R.id.btn_main_user:
                    if( Auth.isLogin() ) {
                        ((MainActivity) getActivity()).openNavUserFragment();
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
     * 채팅방 나가기 이벤트를 받아 목록에서 해당 채팅방을 제거
     */
    public void onEventMainThread(ExitChatRoomEvent event) {

        try{
            // The removal uses the position the adapter reports for the event's topic name.
            int position = messageListAdapter.getItemPositionByTopic(event.getTopicName());
            Logger.d("position : "+position);
            messageListAdapter.removeItem(position);
            messageListAdapter.updateEmpty();
            // notifyDataSetInvalidated makes the ListView rebuild from the changed adapter. Any
            // exception is swallowed, for example a null adapter when the event arrives before
            // onCreateView.
            messageListAdapter.notifyDataSetInvalidated();
        } catch( Exception e ){
        }
    }

}

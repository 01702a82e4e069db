/*
 * Shows the chat topic list in a fragment, using a MessageListAdapter. Loading starts when the
 * enter animation ends. reloadList fetches the topics with MessageController.updateList on a
 * worker thread and hands the result to the adapter. The fragment stays registered on MyBus from
 * onCreate to onDestroy. During that time two event handlers change the adapter without a reload:
 * one updates a single row when the chat screen closes, and the other removes a topic after it is
 * exited. showLoading switches between the list and the loading view. It and the handlers check or
 * use mView, which onCreateView sets.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.MessageController;
import com.peldenor.dongnaemon.android.event.ExitChatRoomEvent;
import com.peldenor.dongnaemon.android.event.MessageActivityCloseEvent;
import com.peldenor.util.FragmentUtils;
import com.peldenor.util.Logger;
import com.peldenor.util.eventbus.MyBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of chat topics. Data is loaded when the enter animation ends (at once when none loads), not
 * in onCreateView.
 */
public class MessageListFragment extends BaseFragment {

    static final String TAG = "MessageListFragment";
    private View mView;

    private ListView listView;
    private MessageListAdapter messageListAdapter;

    /**
     * Holds the shared instance returned by getInstance. newInstance ignores it and always creates
     * a fresh fragment.
     */
    private static MessageListFragment mFragment = null;

    public static MessageListFragment newInstance() {
        MessageListFragment fragment = new MessageListFragment();
        return fragment;
    }

    public static Fragment getInstance() {
        if (mFragment == null) {
            mFragment = new MessageListFragment();
        }
        return mFragment;
    }

    public MessageListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        
        // Registered here and unregistered in onDestroy, so events keep arriving while the
        // fragment exists, even without a view. That is why the handlers check mView or the
        // adapter.
        MyBus.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_message_list, container, false);
        listView = (ListView) mView.findViewById(R.id.list_messages);
        messageListAdapter = new MessageListAdapter(mView.getContext());
        listView.setAdapter(messageListAdapter);

        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                return null;
            }
        };

        mView.findViewById(R.id.btn_message_list_ab_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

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
	public void onDestroy() {
		super.onDestroy();
		MyBus.unregister(this);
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
     * Shows either the list or the loading view, never both. Requires mView to be set.
     */
    public void showLoading(boolean show) {
        if (show) {
            mView.findViewById(R.id.list_messages).setVisibility(View.GONE);
            mView.findViewById(R.id.message_list_loading).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.list_messages).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.message_list_loading).setVisibility(View.GONE);
        }
    }

    public void reloadList() {
        // Before onCreateView there is no view to fill, so the call does nothing.
        if (mView != null) {
            AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {

            	// Written on the worker thread in doInBackground and read in onPostExecute on the
            	// main thread. AsyncTask runs the two in that order.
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
                    // A null result becomes the placeholder row inside update, so the list shows
                    // the empty state.
                    messageListAdapter.update(mLobbyList);
                    messageListAdapter.notifyDataSetChanged();
            		showLoading(false);
                }

                @Override
                protected void onCancelled() {
            		showLoading(false);
                    super.onCancelled();
                }
            };

            // From Honeycomb on, execute() runs tasks one at a time on a shared queue. The thread
            // pool lets this load run alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    @Override
    public void update() {
        // The base fragment's refresh hook reloads everything from the server.
        reloadList();
    }
    
	/**
	 * Updates one row in place when the message screen closes, avoiding a full reload. It does
	 * nothing when the last message is empty, or for a chat not opened from a row (position -1).
	 */
	public void onEventMainThread(MessageActivityCloseEvent event) {
		if (mView != null) {
			int position = event.getPosition();
			String lastMessage = event.getLastMessage();
			if (position >= 0 && !TextUtils.isEmpty(lastMessage)) {

				if (messageListAdapter != null) {
					// getItem returns the same object stored in the adapter's array, so the puts
					// below change the row in place. For example, position 2 with "hi" makes row 2
					// show "hi" on a white background.
					JSONObject obj = (JSONObject) messageListAdapter.getItem(position);
					
					try {
						obj.put("lasttext", lastMessage);
						obj.put("is_read", 1);
					}
					catch (JSONException e) {
						// On a failed put the row is left alone and no redraw is requested.
						obj = null;
					}
					
					if (obj != null) {
						messageListAdapter.setItem(position, obj);
						messageListAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	@Override
	public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
		Animation animation = null;

		try {
			animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			// With animations off, a zero duration makes onAnimationEnd fire right away, so the
			// list still loads.
			if (!FragmentUtils.animationEnabled()) animation.setDuration(0);

			// The loading view shows during the transition until reloadList's task finishes.
			showLoading(true);
			
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (enter) {
						// Only entering starts a load. An exit animation does not reload.
						reloadList();
					}
				}
			});
		}
		catch (Exception e) {
			// If nextAnim cannot be loaded (for example 0), the default animation is used with no
			// listener, so an entering list reloads at once.
			animation = super.onCreateAnimation(transit, enter, nextAnim);
			if (enter) {
				reloadList();
			}
		}

		return animation;
	}
	
	
	/**
	 * Handles ExitChatRoomEvent. It finds the exited topic's row, removes it, restores the
	 * placeholder if the list became empty, and invalidates the view. An unknown topic gives -1,
	 * and removeItem then removes nothing.
	 */
	public void onEventMainThread(ExitChatRoomEvent event) {
		
		try {
			int position = messageListAdapter.getItemPositionByTopic(event.getTopicName());
			Logger.d("position : " + position);
			messageListAdapter.removeItem(position);
			messageListAdapter.updateEmpty();
			// Invalidation is needed here because removeItem replaced the backing array.
			messageListAdapter.notifyDataSetInvalidated();
		}
		catch (Exception e) {
			
		}
	}
}

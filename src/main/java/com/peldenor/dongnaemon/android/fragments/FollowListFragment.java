/*
 * Screen listing one user's following, followers, friends or tracked users, chosen by the user id
 * and type passed in through newInstance arguments. onCreateView inflates the layout, shows the
 * loading view and sets the header title. The list itself comes from reloadList, which first runs
 * when the enter animation ends, or at once if no animation can be loaded, and again on each later
 * onResume. reloadList fetches on a background thread and builds a fresh FollowListAdapter on
 * every call.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.FragmentUtils;
import com.peldenor.util.dialog.MDialog;

import org.json.JSONArray;

/**
 * Use the {@link FollowListFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class FollowListFragment extends BaseFragment{
	private static final String TAG = "FollowListFragment";

	private static final String ARG_USER_ID = "user_id";
	private static final String ARG_TYPE = "type";
	
	/**
	 * Values of the type argument; each one selects both the UserController list call and the
	 * header text. Any other value leaves the title unset and the list data null, which the
	 * adapter shows as its placeholder row.
	 */
	private static final int FOLLOWING	= 1;
	private static final int FOLLOWER	= 2;
	private static final int FRIEND		= 3;
	private static final int TRACKING	= 4;

	private int mId;
	private int mType;

	private static FollowListFragment mFragment = null;
	
	/* Outer View */
	private View mView;

	protected FollowListAdapter mFa;
	private User mMe, mUser;
	/**
	 * This flag is set after the first load finishes, whether it completes or is cancelled.
	 * onResume reloads only after that, because the first load starts when the enter animation
	 * ends, or as the screen enters when no animation loads.
	 */
	private boolean mIsLoaded = false;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param uid id of user.
	 * @return A new instance of fragment FollowListFragment.
	 */
	public static FollowListFragment newInstance(int uid, int type) {
		FollowListFragment fragment = new FollowListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_USER_ID, uid);
		args.putInt(ARG_TYPE, type);
		fragment.setArguments(args);
		return fragment;
	}

	public FollowListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Without arguments both fields stay 0, which matches none of the type constants.
			mId = getArguments().getInt(ARG_USER_ID);
			mType = getArguments().getInt(ARG_TYPE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_follow_list, container, false);

		if(Auth.isLogin())
			mMe = Auth.getUser();

		// The background step does nothing, so this task only shows the loading view and then runs
		// the title work in onPostExecute on the main thread, after the view has been returned.
		AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
			@Override
			protected void onPreExecute() {
				showLoading(true);
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(String... params) {
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				String title_prepend;
				// For the user's own list, the title starts with the "my" string. Otherwise it
				// starts with the other user's nickname, loaded with User.load, followed by the
				// possessive string. A space and the list name come after.
				if (mMe.getId() == mId) {
					title_prepend = getString(R.string.txt_my);
					mUser = mMe;
				} else {
					mUser = User.load(mId);
					title_prepend = mUser.getNickname() + getString(R.string.txt_someones);
				}
				title_prepend += " ";

				// TRACKING shows only the menu title, with no prefix.
				if (mType == FOLLOWING) {
					((TextView) mView.findViewById(R.id.txt_follow_ab_title)).setText(title_prepend + getString(R.string.txt_following));
				} else if (mType == FOLLOWER) {
					((TextView) mView.findViewById(R.id.txt_follow_ab_title)).setText(title_prepend + getString(R.string.txt_follower));
				} else if (mType == FRIEND) {
					((TextView) mView.findViewById(R.id.txt_follow_ab_title)).setText(title_prepend + getString(R.string.txt_friend));
				} else if (mType == TRACKING) {
					((TextView) mView.findViewById(R.id.txt_follow_ab_title)).setText(getString(R.string.mnu_tracking));
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				failed();
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();

		mView.findViewById(R.id.btn_follow_ab_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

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
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mIsLoaded) {
			reloadList();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public void showLoading(boolean show) {
		if ( show ) {
			mView.findViewById(R.id.list_follow).setVisibility(View.GONE);
			mView.findViewById(R.id.follow_list_loading).setVisibility(View.VISIBLE);
		} else {
			mView.findViewById(R.id.list_follow).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.follow_list_loading).setVisibility(View.GONE);
		}
	}

	/**
	 * In the background, sets mUser if the title task has not set it yet, then fetches the array
	 * for mType. The loading view stays up until onPostExecute or onCancelled hides it.
	 */
	public void reloadList() {
		final ListView listView = (ListView) mView.findViewById(R.id.list_follow);

		AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
			JSONArray mTopicList = null;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading(true);
			}

			@Override
			protected Boolean doInBackground(String... params) {

				if (mUser == null) {
					if (mMe.getId() == mId) {
						mUser = mMe;
					} else {
						mUser = User.load(mId);
					}

				}

				if (mType == FOLLOWING) {
					mTopicList = UserController.listFollowing(mUser.getId());
				} else if (mType == FOLLOWER) {
					mTopicList = UserController.listFollower(mUser.getId());
				} else if (mType == FRIEND) {
					mTopicList = UserController.listFriend(mUser.getId());
				} else if (mType == TRACKING) {
					mTopicList = UserController.listTracking(mUser.getId());
				}

				return true;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
			}

			@Override
			protected void onPostExecute(final Boolean result) {

				// Each reload installs a new adapter, so follow states changed in the old adapter
				// give way to fresh server data.
				mFa = new FollowListAdapter(mView.getContext());
				mFa.setType(mType);
				mFa.update(mTopicList);
				if ( listView != null ) {
					listView.setAdapter(mFa);
				}

				mIsLoaded = true;

				showLoading(false);
			}
			@Override
			protected void onCancelled() {
				// Cancellation still marks the list loaded, so onResume will try again.
				mIsLoaded = true;
				showLoading(false);
				super.onCancelled();
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

	@Override
	public void update() {
		reloadList();
	}
	
	public void failed() {
		String msg = getString(R.string.error_loading_content);
		// The alert shows the user id after the message, and its button callback calls finish().
		MDialog.alert(getActivity(), msg + " (id:" + mId + ")", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	@Override
	public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
		Animation animation = null;
		try {
			animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			// With animations disabled, the duration is set to 0 rather than dropping the
			// animation, so onAnimationEnd still fires and still starts the first load.
			if ( !FragmentUtils.animationEnabled() ) {
				animation.setDuration(0);
			}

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
						reloadList();
					}
				}
			});

		} catch (Exception e) {
			// loadAnimation throws when nextAnim names no animation resource, for example 0 when
			// no transition was set. The default animation is then returned, and on enter the list
			// loads at once.
			animation = super.onCreateAnimation(transit, enter, nextAnim);
			if (enter) {
				reloadList();
			}
		}
		return animation;
	}
	
}

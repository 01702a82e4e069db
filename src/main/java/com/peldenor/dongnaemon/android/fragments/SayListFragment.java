/*
 * Shows one user's list of Say posts with endless scrolling. onCreate reads the user id from the
 * arguments and registers with MyBus. onCreateView builds the list and loads the User in the
 * background, and only when that succeeds does it call loadSayList(0), because loadSayList reads
 * mUser. Scrolling to the end passes the bottom item's id to loadSayList to fetch the next page,
 * and the lock and bottom flags limit that to one request at a time and no requests after an empty
 * page. Like and unlike events from the bus patch the matching adapter item and its visible row.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.SayController;
import com.peldenor.dongnaemon.android.event.SayLikedEvent;
import com.peldenor.dongnaemon.android.event.SayUnlikedEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Say;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;

import org.json.JSONArray;

public class SayListFragment extends BaseFragment {
	private static final String TAG = "SayListFragment";
	/**
	 * Key under which newInstance stores the user id and onCreate reads it back.
	 */
	private static final String ARG_ID = "user_id";

	private View mView;

	/**
	 * Filled by the background user load in onCreateView; loadSayList passes its id to
	 * SayController, so pages can only load after it is set.
	 */
	public User mUser;
	/**
	 * Signed-in user from Auth, captured each time the view is created.
	 */
	public User mMe;

	/**
	 * True while a page request runs; loadSayList sets it, and its onPostExecute and onCancelled
	 * clear it, so scroll callbacks arriving meanwhile start no second request.
	 */
	protected boolean mLockListView = false;
	/**
	 * Set when a page comes back null or empty; it blocks scroll-triggered loads until a load with
	 * a last_id of 0 or less clears it.
	 */
	protected boolean mListIsBottom = false;
	/**
	 * Stays 0 when no arguments were given, which sends onCreateView straight to failed().
	 */
	private int mUserId = 0;
	private ListView mListView;
	public boolean mLockCheckHeart;

	// Fragment 초기화 메소드
	public static SayListFragment newInstance(int user_id) {
		// Storing the id in the arguments Bundle lets the fragment be rebuilt with the same user
		// when the system recreates it.
		SayListFragment fragment = new SayListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_ID, user_id);
		fragment.setArguments(args);
		return fragment;
	}

	// 생성자
	public SayListFragment() {
	}

	// Fragment가 가장 처음 생성되었을 때
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fragment 초기 설정
		if (getArguments() != null) {
			mUserId = getArguments().getInt(ARG_ID);
		}

		// Paired with unregister in onDestroy; while registered, the onEventMainThread handlers
		// below receive like and unlike events.
		MyBus.register(this);
	}

	// Fragment UI를 생성할 때
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_say_list, container, false);
		mMe = Auth.getUser();

		// 리스트 설정
		mListView = (ListView) mView.findViewById(R.id.say_list_list);
		SayListAdapter listAdapter = new SayListAdapter(getActivity());
		mListView.setAdapter(listAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Count of items not on screen; the bottom item is visible once firstVisibleItem
				// reaches it. Example: 20 items, 8 visible, first visible 12 gives remaining 12,
				// and 12 >= 12 triggers a load.
				int remaining = totalItemCount - visibleItemCount;
				if ((firstVisibleItem >= remaining) && (totalItemCount != 0) && (!mLockListView)) {
					SayListAdapter adapter = (SayListAdapter) mListView.getAdapter();
					// The bottom item's id is the cursor that asks the server for the page after
					// it.
					int last_id = ((Say) adapter.getItem(totalItemCount - 1)).getId(); // 맨
																				// 아래
																				// 아이템의
																				// ID
					if (last_id <= 0) {
						mListIsBottom = false;
					}

					if (!mListIsBottom) {
						loadSayList(last_id);
					}
				}
			}
		});

		// 뒤로 가기 버튼
		mView.findViewById(R.id.btn_say_list_ab_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 유저의 데이터를 가지고 옵니다.
		if (mUserId > 0) {
			// The user is fetched off the main thread, and the first page is requested only from
			// onPostExecute after it succeeds.
			new AsyncTask<String, Integer, Boolean>() {
				private float mDistance;

				@Override
				protected void onPreExecute() {
					showLoading(true);
					super.onPreExecute();
				}

				@Override
				protected Boolean doInBackground(String... params) {
					// 유저 정보를 로딩합니다.
					mUser = User.load(mUserId);
					return mUser != null;
				}

				@Override
				protected void onProgressUpdate(Integer... values) {

				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						// 리스트를 로딩 합니다.
						loadSayList(0);
					} else {
						// A null user shows the error dialog, which closes the screen when
						// dismissed.
						failed();
					}
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					failed();
				}
			}.execute();
		} else {
			// Without a positive user id nothing is loaded and the error dialog is shown at once.
			failed();
		}

		return mView;
	}

	// Fragment가 Activity에 추가되었을 때
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	// Fragment가 더이상 상호작용을 할 수 없을 때
	@Override
	public void onPause() {
		super.onPause();
	}

	// Fragment가 다시 시작되었을 때
	@Override
	public void onResume() {
		super.onResume();
	}

	// Fragment가 Activity로 부터 제거되었을 때
	@Override
	public void onDetach() {
		super.onDetach();
	}

	// Fragment가 가장 마지막에 실행 되었을 때
	@Override
	public void onDestroy() {
		super.onDestroy();

		MyBus.unregister(this);
	}

	// Fragment가 언제든지 시스템에 의해 종료 될 수 있기 때문에 데이터를 임시 저장
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// onCreateView() 이후, onStart() 전에 호출됨
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 유저의 Say 목록을 불러 옵니다.
	 */
	public void loadSayList(final int last_id) {
		// Found through mView, so this needs onCreateView to have run first.
		final ListView listView = (ListView) mView.findViewById(R.id.say_list_list);

		// A call made while a request is running is dropped, not queued, so a reload during a load
		// does nothing.
		if (mLockListView == false) {
			mLockListView = true;

			if (last_id <= 0) {
				mListIsBottom = false;
			}

			new AsyncTask<String, Integer, Boolean>() {
				JSONArray mLobbyList = null;

				@Override
				protected void onPreExecute() {
					showLoading(true);
					super.onPreExecute();
				}

				@Override
				protected Boolean doInBackground(String... params) {
					// Runs off the main thread; a last_id of 0 asks for the first page, any other
					// value for the page after that item.
					mLobbyList = SayController.loadList(mUser.getId(), last_id);
					return true;
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// A null and an empty result both mark the end of the list and leave the
					// adapter unchanged.
					if (mLobbyList != null) {
						if (mLobbyList.length() > 0) {
							SayListAdapter adapter = (SayListAdapter) listView.getAdapter();
							// Only a last_id of exactly 0 clears the old items; any other value
							// appends the page through update.
							if (last_id == 0) {
								adapter.clear();
							}
							adapter.update(mLobbyList);
							adapter.notifyDataSetChanged();
						} else {
							mListIsBottom = true;
						}
					} else {
						mListIsBottom = true;
					}

					// The lock is released on every outcome so the next scroll to the bottom can
					// load again.
					mLockListView = false;
					showLoading(false);
				}

				@Override
				protected void onCancelled() {
					// Releasing the lock here keeps a cancelled request from blocking all later
					// loads.
					mLockListView = false;
					showLoading(false);
					super.onCancelled();
				}
			}.execute();
		}
	}

	@Override
	public void update() {
		loadSayList(0);
	}

	/**
	 * 홈 로딩중 이임 설정
	 * 
	 * @param show
	 */
	public void showLoading(boolean show) {
	}

	public void reloadList() {
		loadSayList(0);
	}

	public void failed() {
		// The alert text adds the user id, and pressing its button closes the screen.
		String msg = getString(R.string.error_loading_content);
		MDialog.alert(getActivity(), msg + " (id:" + mUserId + ")", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

    /**
     * Finds the item by say id, sets its like count and liked state, and writes it back to the
     * adapter. It then edits the row's views directly rather than calling notifyDataSetChanged.
     * ListView children cover only visible rows, so the child index is position minus first
     * visible; position 15 with first visible 12 gives child 3. An off-screen row gives null and
     * is skipped, and it shows the new data when it is next bound.
     */
    public void onEventMainThread(SayLikedEvent e) {
        SayListAdapter la = (SayListAdapter) mListView.getAdapter();

        // ListView 내부 아이템 수정을 위해 변수를 가져 옵니다.
        int position = la.getItemPosition(e.getSayId());
        Say say = (Say) la.getItem(position);

        say.setCntLike(e.getCntLike());
        say.setLiked(true);

        // Set Data
        la.setItem(position, say);

        // UI 변경을 위해 아이템을 가져 옵니다.
        int first = mListView.getFirstVisiblePosition();
        View row = mListView.getChildAt(position - first);

        if (row != null) {
            // UI 변경
            TextView cntLike = (TextView) row.findViewById(R.id.say_list_item_like_cnt);
            cntLike.setText("" + e.getCntLike());

            TextView btnLikeText = (TextView) row.findViewById(R.id.say_list_btn_like_text);
            btnLikeText.setText(getString(R.string.action_unlike));
        }
    }

    /**
     * Mirror of the like handler: stores the new count with liked set to false and switches the
     * visible button label back to the like action.
     */
    public void onEventMainThread(SayUnlikedEvent e) {
        SayListAdapter la = (SayListAdapter) mListView.getAdapter();

        // ListView 내부 아이템 수정을 위해 변수를 가져 옵니다.
        int position = la.getItemPosition(e.getSayId());
        Say say = (Say) la.getItem(position);

        say.setCntLike(e.getCntLike());
        say.setLiked(false);

        // Set Data
        la.setItem(position, say);

        // UI 변경을 위해 아이템을 가져 옵니다.
        int first = mListView.getFirstVisiblePosition();
        View row = mListView.getChildAt(position - first);

        if (row != null) {
            // UI 변경
            TextView cntLike = (TextView) row.findViewById(R.id.say_list_item_like_cnt);
            cntLike.setText("" + e.getCntLike());

            TextView btnLikeText = (TextView) row.findViewById(R.id.say_list_btn_like_text);
            btnLikeText.setText(getString(R.string.action_like));
        }
    }
}
